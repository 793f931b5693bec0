/*
 * Shows a bottom sheet offering a rewarded ad that unlocks another farm. show builds every view in
 * code, starts preloading the ad, then displays the sheet. Tapping watch either reports that the
 * ad is still loading and preloads again, or plays the ad. Its reward records the unlock in
 * FarmStore, and its dismissal closes the sheet and calls onUnlocked only when FarmStore reports
 * that another farm can be added.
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
import com.norvolio.smarttools.fp.FarmStore

/**
 * Bottom sheet offering a rewarded ad that unlocks adding another farm.
 * After the ad finishes, [show]'s callback runs if another farm can be added.
 */
object FarmRewardSheet {

    /**
     * activity serves as the dialog context, the resource source and the ad host. onUnlocked is
     * invoked only from the onDismissed callback passed to AdManager.showRewarded.
     */
    fun show(activity: Activity, onUnlocked: () -> Unit) {
        val dialog = BottomSheetDialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 14), dp(activity, 24), dp(activity, 24))
            background = GradientDrawable().apply {
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners, so only the top edge of the sheet is rounded.
                cornerRadii = floatArrayOf(
                    dp(activity, 22).toFloat(), dp(activity, 22).toFloat(),
                    dp(activity, 22).toFloat(), dp(activity, 22).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(color(activity, R.color.st_surface))
            }
        }
        // Drag handle
        root.addView(View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(activity, 3).toFloat()
                setColor(color(activity, R.color.st_border))
            }
        }, LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(activity, 16)
        })

        root.addView(TextView(activity).apply {
            text = activity.getString(R.string.fp_unlock_title)
            setTextColor(color(activity, R.color.st_text))
            textSize = 17f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, LinearLayout.LayoutParams(-1, -2))

        root.addView(TextView(activity).apply {
            // fp_unlock_body is a format string, and 20 is supplied as its argument.
            text = activity.getString(R.string.fp_unlock_body, 20)
            setTextColor(color(activity, R.color.st_sub))
            textSize = 13.5f
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(activity, 6)
            bottomMargin = dp(activity, 20)
        })

        // Primary: watch a rewarded ad to unlock
        root.addView(TextView(activity).apply {
            text = activity.getString(R.string.fp_unlock_watch)
            gravity = Gravity.CENTER
            setTextColor(color(activity, R.color.st_white))
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14))
            background = GradientDrawable().apply {
                cornerRadius = dp(activity, 14).toFloat()
                setColor(color(activity, R.color.st_accent))
            }
            isClickable = true
            setOnClickListener {
                // With no ad ready, the sheet stays open and nothing is granted. A new preload
                // starts so that a later tap can play the ad.
                if (!AdManager.isRewardedReady()) {
                    Toast.makeText(activity, activity.getString(R.string.fp_unlock_ad_loading),
                        Toast.LENGTH_SHORT).show()
                    AdManager.preloadRewarded(activity)
                    return@setOnClickListener
                }
                // The unlock is granted only in onReward. onDismissed still checks canAddMore, so
                // an ad closed early leads to onUnlocked only if a farm could already be added.
                AdManager.showRewarded(activity, onReward = {
                    FarmStore.grantRewardedUnlock(activity)
                    Toast.makeText(activity, activity.getString(R.string.fp_unlock_success),
                        Toast.LENGTH_SHORT).show()
                }, onDismissed = {
                    dialog.dismiss()
                    if (FarmStore.canAddMore(activity)) onUnlocked()
                })
            }
        }, LinearLayout.LayoutParams(-1, -2))

        // Secondary: dismiss
        root.addView(TextView(activity).apply {
            text = activity.getString(R.string.fp_unlock_later)
            gravity = Gravity.CENTER
            setTextColor(color(activity, R.color.st_sub))
            textSize = 14.5f
            setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
            isClickable = true
            // Closing through this button grants nothing and never calls onUnlocked.
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(activity, 4) })

        // Preloading when the sheet opens gives the ad time to load before the first tap on watch.
        AdManager.preloadRewarded(activity)
        dialog.setContentView(root)
        dialog.show()
    }

    private fun color(a: Activity, id: Int): Int = ContextCompat.getColor(a, id)
    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. For example, 24
     * dp at density 2.75 gives 66 px.
     */
    private fun dp(a: Activity, v: Int): Int = (v * a.resources.displayMetrics.density).toInt()
}
