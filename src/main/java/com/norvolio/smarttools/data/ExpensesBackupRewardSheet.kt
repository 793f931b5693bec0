/*
 * Builds a material bottom sheet entirely in code that asks the user to watch a rewarded ad for
 * the expenses backup. A local rewarded flag is shared by two closures: the ad's onReward sets it,
 * and the dialog's dismiss listener reads it to pick the caller's callback. A rewarded ad is
 * requested when the sheet opens and again on a tap that finds none ready. The dismiss listener is
 * attached before the dialog is shown, so every way of closing it is covered.
 */
package com.norvolio.smarttools.data

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager

/**
 * Bottom sheet offering a rewarded ad that unlocks the expenses backup. Once the sheet is dismissed,
 * [show] calls onUnlocked if the reward was earned, otherwise onStillLocked.
 */
object ExpensesBackupRewardSheet {

    /**
     * Resolves a color resource against the activity's current theme and configuration.
     */
    private fun Activity.colorOf(id: Int) = ContextCompat.getColor(this, id)
    /**
     * Converts dp to pixels and truncates toward zero, so 24dp at density 2.75 gives 66px.
     */
    private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun show(activity: Activity, onUnlocked: () -> Unit, onStillLocked: () -> Unit = {}) {
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(activity)
        // Captured by both the onReward and dismiss closures. It starts false and only onReward
        // sets it, so closing the sheet without a reward leads to onStillLocked.
        var rewarded = false

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(14), activity.dp(24), activity.dp(24))
            background = GradientDrawable().apply {
                val t = activity.dp(22).toFloat()
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left. Only the top two corners are rounded at 22dp, and the bottom edge
                // stays square.
                cornerRadii = floatArrayOf(t, t, t, t, 0f, 0f, 0f, 0f)
                setColor(activity.colorOf(R.color.st_surface))
            }
        }
        // The drag handle is a 38x4dp rounded bar, centered above the title.
        root.addView(
            View(activity).apply {
                background = GradientDrawable().apply {
                    cornerRadius = activity.dp(3).toFloat()
                    setColor(activity.colorOf(R.color.st_border))
                }
            },
            LinearLayout.LayoutParams(activity.dp(38), activity.dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = activity.dp(16)
            }
        )
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_backup_reward_title)
                setTextColor(activity.colorOf(R.color.st_text))
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_backup_reward_body)
                setTextColor(activity.colorOf(R.color.st_sub))
                textSize = 13.5f
                setLineSpacing(0f, 1.2f)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = activity.dp(6); bottomMargin = activity.dp(20)
            }
        )

        // A plain TextView with an accent rounded background serves as the primary button, so it
        // is made clickable explicitly.
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_backup_reward_watch)
                gravity = Gravity.CENTER
                setTextColor(activity.colorOf(R.color.st_white))
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
                background = GradientDrawable().apply {
                    cornerRadius = activity.dp(14).toFloat()
                    setColor(activity.colorOf(R.color.st_accent))
                }
                isClickable = true
                setOnClickListener {
                    // If no ad is loaded yet, the user gets a toast and a new load request. The
                    // sheet stays open so the user can tap again once the ad is ready.
                    if (!AdManager.isRewardedReady()) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.pro_gate_backup_reward_ad_loading),
                            Toast.LENGTH_SHORT,
                        ).show()
                        AdManager.preloadRewarded(activity)
                        return@setOnClickListener
                    }
                    // onReward saves the unlock in Prefs before it sets the flag, so the unlock is
                    // stored even if the listener never runs. onDismissed closes the sheet, which
                    // sends control to the dismiss listener below.
                    AdManager.showRewarded(
                        activity,
                        onReward = {
                            Prefs.get(activity).setExpensesBackupUnlockedViaReward(true)
                            rewarded = true
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.pro_gate_backup_reward_success),
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        onDismissed = { dialog.dismiss() },
                    )
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        root.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.pro_gate_backup_reward_later)
                gravity = Gravity.CENTER
                setTextColor(activity.colorOf(R.color.st_sub))
                textSize = 14.5f
                setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
                isClickable = true
                // Dismissing here leaves rewarded false, so the listener calls onStillLocked.
                setOnClickListener { dialog.dismiss() }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = activity.dp(4)
            }
        )

        // Fires on every kind of dismissal: the later button, back, swipe or outside tap, and
        // onDismissed after the ad. Exactly one of the two callbacks runs per dismissal, and
        // onUnlocked runs only if onReward has already run by then.
        dialog.setOnDismissListener {
            if (rewarded) onUnlocked() else onStillLocked()
        }
        // Starting the load on open gives the ad time to be ready by the first tap on the watch
        // button.
        AdManager.preloadRewarded(activity)
        dialog.setContentView(root)
        dialog.show()
    }
}
