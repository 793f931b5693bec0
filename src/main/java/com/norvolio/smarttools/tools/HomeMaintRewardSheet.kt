/*
 * Builds a rewarded-ad unlock prompt entirely in code: a vertical column with rounded top corners
 * holds a grab handle, a title, body text, an accent "watch" button and a plain "later" button.
 * show() asks AdManager to preload a rewarded ad before it displays the sheet. A tap on the watch
 * button either re-requests the ad with a toast or plays it, granting through HomeMaintStore on
 * reward. The object keeps no state, and each call builds a fresh dialog.
 */
package com.norvolio.smarttools.tools

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.hm.HomeMaintStore

/**
 * Rewarded-ad offer: lets the user unlock more items by watching a video.
 * The bottom sheet opens immediately; the ad is preloaded behind it.
 */
object HomeMaintRewardSheet {

    /**
     * Resolves a color resource for the activity's context through ContextCompat.
     */
    private fun color(a: Activity, id: Int) = ContextCompat.getColor(a, id)
    /**
     * Converts dp to pixels by multiplying by display density and truncating; 24 dp at density
     * 2.75 gives 66 px, and 22 dp gives 60.5, truncated to 60.
     */
    private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun show(activity: Activity, onUnlocked: () -> Unit) {
        // Created before the views because the click listeners below close over it to dismiss the
        // sheet.
        val dialog = BottomSheetDialog(activity)
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(14), activity.dp(24), activity.dp(24))
            background = GradientDrawable().apply {
                // Eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners get the 22 dp rounding.
                cornerRadii = floatArrayOf(
                    activity.dp(22).toFloat(), activity.dp(22).toFloat(),
                    activity.dp(22).toFloat(), activity.dp(22).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(color(activity, R.color.st_surface))
            }
        }
        // grabber
        col.addView(View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(3).toFloat()
                setColor(color(activity, R.color.st_border))
            }
        }, LinearLayout.LayoutParams(activity.dp(38), activity.dp(4)).apply {
            // Centers the 38×4 dp handle inside the full-width column.
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = activity.dp(16)
        })

        col.addView(TextView(activity).apply {
            text = activity.getString(R.string.hm_unlock_title)
            setTextColor(color(activity, R.color.st_text))
            textSize = 17f
            // Passing the current typeface keeps its family and only adds the bold style.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT))

        col.addView(TextView(activity).apply {
            text = activity.getString(R.string.hm_unlock_body)
            setTextColor(color(activity, R.color.st_sub))
            textSize = 13.5f
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = activity.dp(6); bottomMargin = activity.dp(20)
        })

        col.addView(TextView(activity).apply {
            text = activity.getString(R.string.hm_unlock_watch)
            gravity = Gravity.CENTER
            setTextColor(color(activity, R.color.st_white))
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(14).toFloat()
                setColor(color(activity, R.color.st_accent))
            }
            isClickable = true
            setOnClickListener {
                // When no ad is ready, the tap only shows a toast and requests another preload,
                // and the sheet stays open so the user can tap again.
                if (!AdManager.isRewardedReady()) {
                    Toast.makeText(activity, activity.getString(R.string.hm_unlock_ad_loading), Toast.LENGTH_SHORT).show()
                    AdManager.preloadRewarded(activity)
                    return@setOnClickListener
                }
                // Granting happens in onReward. onDismissed then checks canAddMore, so closing the ad
                // without earning still calls onUnlocked if there was already room.
                AdManager.showRewarded(
                    activity,
                    onReward = {
                        HomeMaintStore.grantRewardedUnlock(activity)
                        Toast.makeText(activity, activity.getString(R.string.hm_unlock_success), Toast.LENGTH_SHORT).show()
                    },
                    onDismissed = {
                        dialog.dismiss()
                        if (HomeMaintStore.canAddMore(activity)) onUnlocked()
                    },
                )
            }
        }, LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT))

        col.addView(TextView(activity).apply {
            text = activity.getString(R.string.hm_unlock_later)
            gravity = Gravity.CENTER
            setTextColor(color(activity, R.color.st_sub))
            textSize = 14.5f
            setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
            isClickable = true
            // This path closes the sheet without calling onUnlocked.
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = activity.dp(4) })

        // The sheet is shown whatever the preload outcome; readiness is checked again on each
        // watch tap.
        AdManager.preloadRewarded(activity)
        // The content view is set before show() so the dialog opens with the built column.
        dialog.setContentView(col)
        dialog.show()
    }
}
