package com.norvolio.smarttools.ads

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Window
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R

/**
 * A small spinner shown while a full-screen ad is still loading. It waits until the ad is ready
 * or [TIMEOUT_MS] has passed, whichever comes first, then goes away and lets the caller go on,
 * with the ad or without it.
 */
object AdWaitDialog {

    /** Long enough for a load that is already under way, short enough not to hold a person up. */
    private const val TIMEOUT_MS = 4_000L
    private const val POLL_INTERVAL_MS = 250L

    /**
     * Polls [ready] while the spinner shows and calls [then] exactly once: as soon as [ready] is
     * true or when the wait times out. [then] decides itself whether there is an ad to show.
     */
    fun await(activity: Activity, ready: () -> Boolean, then: () -> Unit) {
        // Nothing to wait for, or no window left to wait in.
        if (ready() || activity.isFinishing || activity.isDestroyed) {
            then()
            return
        }
        val dialog = spinner(activity)
        dialog.show()
        val handler = Handler(Looper.getMainLooper())
        val deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!ready() && SystemClock.elapsedRealtime() < deadline && !activity.isDestroyed) {
                    handler.postDelayed(this, POLL_INTERVAL_MS)
                    return
                }
                // A destroyed activity has already taken its windows down; dismissing then throws.
                if (dialog.isShowing && !activity.isDestroyed) dialog.dismiss()
                then()
            }
        }, POLL_INTERVAL_MS)
    }

    private fun spinner(activity: Activity): Dialog {
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val card = FrameLayout(activity).apply {
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                cornerRadius = padding.toFloat()
                setColor(ContextCompat.getColor(activity, R.color.st_surface))
            }
            addView(ProgressBar(activity))
        }
        return Dialog(activity).apply {
            // Window features must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(card)
            // Back can't close it: the wait is short, and the caller must go on only once.
            setCancelable(false)
            // The transparent window background lets the card's rounded corners show.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
