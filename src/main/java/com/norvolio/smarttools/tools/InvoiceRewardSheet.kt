/*
 * Builds a rounded bottom sheet in code, with a drag handle, a title, body text and two buttons,
 * and shows it over the given activity. The primary button first checks whether a rewarded ad is
 * ready. If none is ready, it shows a toast, asks AdManager to preload one, and leaves the sheet
 * open for another tap. If one is ready, it shows the ad: the reward callback grants an unlock
 * through InvoiceStore, and the dismissal callback closes the sheet and re-checks the store before
 * calling onUnlocked. A preload is also requested when the sheet opens, so an ad can load while
 * the user reads.
 */
package com.norvolio.smarttools.tools

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/**
 * Bottom-sheet prompt that offers watching a rewarded ad to unlock another
 * invoice. Once the ad is dismissed, [show]'s callback runs if another invoice
 * can now be added.
 */
object InvoiceRewardSheet {

    /**
     * The activity serves both as the Context for the views and as the host for colorInt and the
     * rewarded ad.
     */
    fun show(activity: BaseToolActivity, onUnlocked: () -> Unit) {
        val ctx: Context = activity
        val dialog = BottomSheetDialog(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(24), ctx.dp(14), ctx.dp(24), ctx.dp(24))
            background = GradientDrawable().apply {
                // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so only the top corners get a 26dp radius.
                cornerRadii = floatArrayOf(
                    ctx.dp(26).toFloat(), ctx.dp(26).toFloat(),
                    ctx.dp(26).toFloat(), ctx.dp(26).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(activity.colorInt(R.color.inv_surface))
            }
        }
        // Drag handle
        val handle = View(ctx).apply {
            background = GradientDrawable().apply {
                cornerRadius = ctx.dp(3).toFloat()
                setColor(activity.colorInt(R.color.inv_line))
            }
        }
        // The handle is a 38×4dp bar, centred horizontally, with 16dp of space below it.
        root.addView(
            handle,
            LinearLayout.LayoutParams(ctx.dp(38), ctx.dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = ctx.dp(16)
            }
        )

        // Title
        root.addView(TextView(ctx).apply {
            // The -1/-2 layout params used for these texts mean MATCH_PARENT width and
            // WRAP_CONTENT height.
            text = activity.getString(R.string.inv_unlock_title)
            setTextColor(activity.colorInt(R.color.inv_text))
            textSize = 18f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(8) })

        // Body
        root.addView(TextView(ctx).apply {
            text = activity.getString(R.string.inv_unlock_body)
            setTextColor(activity.colorInt(R.color.inv_text_dim))
            textSize = 13.5f
            setLineSpacing(ctx.dp(2).toFloat(), 1f)
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ctx.dp(20) })

        // Primary: watch ad
        root.addView(TextView(ctx).apply {
            text = activity.getString(R.string.inv_unlock_watch)
            gravity = Gravity.CENTER
            setTextColor(activity.colorInt(R.color.inv_on_accent))
            textSize = 15f
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(this.typeface, Typeface.BOLD)
            background = activity.accentGradient(13)
            isClickable = true
            setOnClickListener {
                // When no ad is ready, the sheet stays open and nothing is granted, so the user
                // must tap again once loading finishes.
                if (!AdManager.isRewardedReady()) {
                    Toast.makeText(ctx, activity.getString(R.string.inv_unlock_ad_loading), Toast.LENGTH_SHORT).show()
                    AdManager.preloadRewarded(ctx)
                } else {
                    // On dismissal the sheet always closes, and onUnlocked depends only on
                    // InvoiceStore.canAddMore, not on whether onReward ran.
                    AdManager.showRewarded(activity, onReward = {
                        InvoiceStore.grantRewardedUnlock(ctx)
                        Toast.makeText(ctx, activity.getString(R.string.inv_unlock_success), Toast.LENGTH_SHORT).show()
                    }, onDismissed = {
                        dialog.dismiss()
                        if (InvoiceStore.canAddMore(ctx)) onUnlocked()
                    })
                }
            }
        }, LinearLayout.LayoutParams(-1, ctx.dp(52)))

        // Secondary: maybe later
        root.addView(TextView(ctx).apply {
            text = activity.getString(R.string.inv_unlock_later)
            gravity = Gravity.CENTER
            setTextColor(activity.colorInt(R.color.inv_text_dim))
            textSize = 14f
            setTypeface(this.typeface, Typeface.BOLD)
            isClickable = true
            setPadding(0, ctx.dp(14), 0, 0)
            // Closing the sheet here grants nothing and never calls onUnlocked.
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(-1, -2))

        AdManager.preloadRewarded(ctx)
        // The content view is set before show so the sheet opens with its layout already in place.
        dialog.setContentView(root)
        dialog.show()
    }

    /**
     * Builds a diagonal gradient from the accent colour to the deep accent colour; a radius of 13
     * becomes dp(13) pixels.
     */
    private fun BaseToolActivity.accentGradient(radius: Int): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(colorInt(R.color.inv_accent), colorInt(R.color.inv_accent_deep))
        ).apply { cornerRadius = dp(radius).toFloat() }
}
