/*
 * Builds a bottom sheet entirely in code, with a drag handle, a title, body text, a watch-ad
 * button and a "later" button, and then shows it. The watch button plays a rewarded ad through
 * AdManager when one is ready. Otherwise it shows a loading toast and starts a preload. A local
 * flag links the ad's reward callback to the sheet's dismiss listener, so closing the sheet by any
 * route reports either onUnlocked or onStillLocked.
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

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager

/**
 * Reward gate for the Photos tools: watch a rewarded ad to unlock them.
 * Reward decides the unlock; dismissing the sheet without the reward keeps
 * the wall in place.
 */
object PhotoRewardSheet {

    private fun Activity.color(@ColorRes id: Int) = ContextCompat.getColor(this, id)
    /**
     * Converts dp to pixels and truncates toward zero: 24 dp at density 2.75 gives 66 px, and 3 dp
     * at density 1.5 gives 4.5, which becomes 4.
     */
    private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * onStillLocked defaults to a no-op. onUnlocked runs only if the reward callback fired before
     * the sheet was dismissed.
     */
    fun show(activity: Activity, onUnlocked: () -> Unit, onStillLocked: () -> Unit = {}) {
        val sheet = BottomSheetDialog(activity)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(14), activity.dp(24), activity.dp(24))
            background = GradientDrawable().apply {
                // The eight values are x/y radius pairs in the order top-left, top-right,
                // bottom-right, bottom-left. Only the two top corners get 22 dp, so the bottom
                // edge stays square.
                cornerRadii = floatArrayOf(
                    activity.dp(22).toFloat(), activity.dp(22).toFloat(),
                    activity.dp(22).toFloat(), activity.dp(22).toFloat(),
                    0f, 0f, 0f, 0f)
                setColor(activity.color(R.color.st_surface))
            }
        }
        // A 38×4 dp rounded bar, centred, that acts as the drag handle above the title.
        body.addView(View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(3).toFloat()
                setColor(activity.color(R.color.st_border))
            }
        }, LinearLayout.LayoutParams(activity.dp(38), activity.dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = activity.dp(16)
        })

        body.addView(TextView(activity).apply {
            text = activity.getString(R.string.pro_gate_photos_reward_title)
            setTextColor(activity.color(R.color.st_text))
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // This value only feeds the string format arguments. Pro.grantPhotoRewardUnlock is called
        // without it, so changing it here changes the displayed text but not what gets granted.
        val unlockCount = 5
        body.addView(TextView(activity).apply {
            text = activity.getString(R.string.pro_gate_photos_reward_body, unlockCount)
            setTextColor(activity.color(R.color.st_sub))
            textSize = 13.5f
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = activity.dp(6)
            bottomMargin = activity.dp(20)
        })

        // Set when the reward lands; the dismiss listener reads it to pick the callback.
        var rewarded = false

        body.addView(TextView(activity).apply {
            text = activity.getString(R.string.pro_gate_photos_reward_watch, unlockCount)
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
                // With no ad ready, the tap only shows a toast and requests a preload. The sheet
                // stays open and the flag stays false, so the user can tap again once loading
                // finishes.
                if (!AdManager.isRewardedReady()) {
                    Toast.makeText(activity, activity.getString(R.string.pro_gate_photos_reward_ad_loading),
                        Toast.LENGTH_SHORT).show()
                    AdManager.preloadRewarded(activity)
                    return@setOnClickListener
                }
                // onDismissed dismisses the sheet, so the reward must set the flag before the ad
                // closes or the dismiss reports still locked.
                AdManager.showRewarded(activity,
                    onReward = {
                        Pro.grantPhotoRewardUnlock(activity)
                        rewarded = true
                        Toast.makeText(activity,
                            activity.getString(R.string.pro_gate_photos_reward_success, unlockCount),
                            Toast.LENGTH_SHORT).show()
                    },
                    onDismissed = { sheet.dismiss() })
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        body.addView(TextView(activity).apply {
            text = activity.getString(R.string.pro_gate_photos_reward_later)
            gravity = Gravity.CENTER
            setTextColor(activity.color(R.color.st_sub))
            textSize = 14.5f
            setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
            isClickable = true
            // Dismissing here leaves rewarded false, so the dismiss listener calls onStillLocked.
            setOnClickListener { sheet.dismiss() }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = activity.dp(4)
        })

        // Every way of closing the sheet ends here, including a swipe or back press, the later
        // button, and the ad's onDismissed callback. This listener is therefore the single place
        // where the outcome is reported.
        sheet.setOnDismissListener {
            if (rewarded) onUnlocked() else onStillLocked()
        }

        // Warm up a rewarded ad while the sheet is open.
        AdManager.preloadRewarded(activity)

        // The dismiss listener and the preload are both set up before show, so no dismissal can
        // happen without the listener in place.
        sheet.setContentView(body)
        sheet.show()
    }
}
