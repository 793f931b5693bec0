package com.norvolio.smarttools.data

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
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

/**
 * Sheet offering a rewarded video to unlock the Status Saver.
 *
 * Flow:
 *  1. User taps the watch button → AdManager.showRewarded().
 *  2. On reward → sets [Prefs.setStatusSaverUnlockedViaReward] = true; [onUnlocked] fires when the sheet closes.
 *  3. On sheet dismiss without a reward → fires [onStillLocked].
 *
 * This sheet is NOT mandatory — the user can tap "Later" or dismiss at any point.
 */
object StatusSaverRewardSheet {

    fun show(
        activity: Activity,
        onUnlocked: () -> Unit,
        onStillLocked: () -> Unit = {},
    ) {
        val dialog = BottomSheetDialog(activity)
        // Read by the dismiss listener, so onUnlocked fires only if onReward ran before the sheet
        // closed. A later reward is still saved to Prefs.
        var didUnlock = false

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(14), activity.dp(24), activity.dp(24))
            background = GradientDrawable().apply {
                // Eight values as x/y pairs: top-left, top-right, bottom-right, bottom-left. Only
                // the top corners get 22dp, which matches a sheet rising from the bottom edge.
                cornerRadii = floatArrayOf(
                    activity.dp(22).toFloat(), activity.dp(22).toFloat(),
                    activity.dp(22).toFloat(), activity.dp(22).toFloat(),
                    0f, 0f, 0f, 0f,
                )
                setColor(activity.color(R.color.st_surface))
            }
        }

        // Drag handle
        root.addView(
            View(activity).apply {
                background = GradientDrawable().apply {
                    cornerRadius = activity.dp(3).toFloat()
                    setColor(activity.color(R.color.st_border))
                }
            },
            LinearLayout.LayoutParams(activity.dp(38), activity.dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = activity.dp(16)
            },
        )

        // Title
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_status_reward_title)
                setTextColor(activity.color(R.color.st_text))
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(-1, -2),
        )

        // Body text
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_status_reward_body)
                setTextColor(activity.color(R.color.st_sub))
                textSize = 13.5f
                setLineSpacing(0f, 1.2f)
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = activity.dp(6)
                bottomMargin = activity.dp(20)
            },
        )

        // Watch button — primary action
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_status_reward_watch)
                gravity = Gravity.CENTER
                setTextColor(activity.color(R.color.st_white))
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
                background = GradientDrawable().apply {
                    cornerRadius = activity.dp(14).toFloat()
                    setColor(activity.color(R.color.st_accent))
                }
                isClickable = true
                setOnClickListener {
                    // When no ad is ready, the tap only shows a toast and requests a load. The
                    // user has to tap again once it has loaded.
                    if (!AdManager.isRewardedReady()) {
                        // Ad not ready yet — request one and inform the user.
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.pro_gate_status_reward_ad_loading),
                            Toast.LENGTH_SHORT,
                        ).show()
                        AdManager.preloadRewarded(activity)
                        return@setOnClickListener
                    }
                    // The sheet stays open while the ad plays. It closes only in onDismissed, so
                    // the flag set in onReward is already visible when the dismiss listener runs.
                    AdManager.showRewarded(
                        activity = activity,
                        onReward = {
                            Prefs.get(activity).setStatusSaverUnlockedViaReward(true)
                            didUnlock = true
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.pro_gate_status_reward_success),
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        onDismissed = {
                            // Close the sheet; [setOnDismissListener] handles the callbacks.
                            dialog.dismiss()
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2),
        )

        // "Later" — dismiss without watching anything
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_status_reward_later)
                gravity = Gravity.CENTER
                setTextColor(activity.color(R.color.st_sub))
                textSize = 14.5f
                setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
                isClickable = true
                setOnClickListener { dialog.dismiss() }
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = activity.dp(4)
            },
        )

        // Every close path runs through here: "Later", swipe or back, and the end of the ad. So
        // each show() fires exactly one of onUnlocked or onStillLocked.
        dialog.setOnDismissListener {
            if (didUnlock) onUnlocked() else onStillLocked()
        }
        // Pre-fetch a rewarded ad while the sheet is open.
        AdManager.preloadRewarded(activity)
        // The content is set before show(), so the sheet opens fully built.
        dialog.setContentView(root)
        dialog.show()
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun Context.color(id: Int) = ContextCompat.getColor(this, id)

    /**
     * Truncates toward zero. For example, 22dp at density 2.75 gives 60.5, which becomes 60px.
     */
    private fun Context.dp(value: Int) =
        (value * resources.displayMetrics.density).toInt()
}
