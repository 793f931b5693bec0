/*
 * Decides whether the user may use paid features by combining a stored Pro flag, a remote unlock
 * and per-feature reward flags, all read fresh from Prefs and Remote on every check with nothing
 * cached here. The photo quota adds up the counts of three separate photo stores and compares the
 * total with a free allowance that grows with each rewarded unlock. When an action is blocked,
 * require and gate build a bottom sheet entirely in code that shows the caller's reason and a
 * button leading to PaywallActivity.
 */
package com.norvolio.smarttools.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.ExPhotos
import com.norvolio.smarttools.fb.Remote
import com.norvolio.smarttools.fp.FpPhotos
import com.norvolio.smarttools.ui.PaywallActivity
import com.norvolio.smarttools.xp.XpPhotos

/**
 * Free-vs-Pro gate.
 *  - Photos: up to [FREE_PHOTOS] free across all modules, plus [REWARD_PHOTO_BATCH] more
 *    per rewarded-ad unlock; Pro = unlimited.
 *  - Expenses backup, invoice templates, Status Saver Pro and widgets: Pro, or unlocked via reward.
 */
object Pro {

    const val FREE_PHOTOS = 5
    const val REWARD_PHOTO_BATCH = 5
    const val FREE_MONTHS = 2

    /**
     * Either source is enough to grant Pro, so every can* check below passes whenever this is
     * true.
     */
    fun isActive(c: Context): Boolean = Prefs.get(c).isPro || Remote.proUnlocked()

    /** Open the in-app paywall. */
    fun openPaywall(c: Context) {
        // This launches from whatever Context is passed in; gate always passes its Activity.
        c.startActivity(Intent(c, PaywallActivity::class.java))
    }

    /** Total photos across all modules (the shared free-photo quota). */
    fun photosUsed(c: Context): Int = ExPhotos.count(c) + XpPhotos.count(c) + FpPhotos.count(c)
    /**
     * This counter only grows, through grantPhotoRewardUnlock, and each step raises the photo
     * limit by REWARD_PHOTO_BATCH.
     */
    fun photoRewardUnlocks(c: Context): Int = Prefs.get(c).photoRewardUnlocks

    /** True if a photo can be added (within quota, watched extra, or Pro). */
    fun canAddPhoto(c: Context): Boolean =
        isActive(c) || photosUsed(c) < FREE_PHOTOS + photoRewardUnlocks(c) * REWARD_PHOTO_BATCH

    /** Grant one more photo batch after a free user watches a rewarded ad. */
    fun grantPhotoRewardUnlock(c: Context) {
        // The new value is the current stored count plus one, so two unlocks give a limit of 5 + 2
        // * 5 = 15 photos.
        Prefs.get(c).photoRewardUnlocks = photoRewardUnlocks(c) + 1
    }

    /**
     * A reward flag unlocks only its own feature; it does not make isActive true.
     */
    fun canUseExpensesBackup(c: Context): Boolean =
        isActive(c) || Prefs.get(c).expensesBackupUnlockedViaReward

    fun canUseStatusSaverPro(c: Context): Boolean =
        isActive(c) || Prefs.get(c).statusSaverUnlockedViaReward

    fun canUseWidgets(c: Context): Boolean =
        isActive(c) || Prefs.get(c).widgetsUnlockedViaReward

    fun canUseInvoiceTemplates(c: Context): Boolean =
        isActive(c) || Prefs.get(c).invoiceTemplatesUnlockedViaReward

    /** If not Pro, show the upgrade sheet and return false → the action is blocked. */
    fun require(activity: Activity, reason: String): Boolean {
        // This checks only isActive, so a feature unlocked by a reward still shows the sheet if a
        // caller gates it through require.
        if (isActive(activity)) return true
        // The sheet is shown with the default no-op onDismissed, so the caller learns the outcome
        // only from the false return.
        gate(activity, reason)
        return false
    }

    /**
     * Upgrade sheet: explains [reason] and offers to open the paywall.
     * [onDismissed] runs when the sheet is closed.
     */
    fun gate(activity: Activity, reason: String, onDismissed: () -> Unit = {}) {
        val dialog = BottomSheetDialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and converted, for example 24 dp at density 2.0 becomes 48
            // px.
            setPadding(dpOf(activity, 24), dpOf(activity, 14), dpOf(activity, 24), dpOf(activity, 26))
            background = GradientDrawable().apply {
                val r = dpOf(activity, 22).toFloat()
                // The eight radii are x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the top two corners are rounded.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setColor(colorOf(activity, R.color.st_surface))
            }
        }
        // This small rounded bar is drawn as the drag handle at the top of the sheet.
        root.addView(View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dpOf(activity, 3).toFloat()
                setColor(colorOf(activity, R.color.st_border))
            }
        }, LinearLayout.LayoutParams(dpOf(activity, 38), dpOf(activity, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dpOf(activity, 16)
        })

        root.addView(TextView(activity).apply {
            setText(R.string.pro_gate_title)
            setTextColor(colorOf(activity, R.color.st_text))
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(-1, -2))
        root.addView(TextView(activity).apply {
            text = reason
            setTextColor(colorOf(activity, R.color.st_sub))
            textSize = 13.5f
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(activity, 6) })

        root.addView(TextView(activity).apply {
            setText(R.string.pro_gate_cta)
            gravity = Gravity.CENTER
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorOf(activity, R.color.st_white))
            setPadding(dpOf(activity, 16), dpOf(activity, 14), dpOf(activity, 16), dpOf(activity, 14))
            isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dpOf(activity, 14).toFloat()
                setColor(colorOf(activity, R.color.st_accent))
            }
            setOnClickListener {
                // The sheet is dismissed before the paywall opens, so onDismissed also runs on
                // this path.
                dialog.dismiss()
                openPaywall(activity)
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(activity, 20) })

        root.addView(TextView(activity).apply {
            setText(R.string.pro_gate_not_now)
            gravity = Gravity.CENTER
            textSize = 14.5f
            setTextColor(colorOf(activity, R.color.st_sub))
            setPadding(dpOf(activity, 16), dpOf(activity, 12), dpOf(activity, 16), dpOf(activity, 12))
            isClickable = true
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpOf(activity, 6) })

        // This listener fires on every close path, whether the CTA, "not now", the back button or
        // a tap outside.
        dialog.setOnDismissListener { onDismissed() }
        dialog.setContentView(root)
        dialog.show()
    }

    private fun dpOf(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    private fun colorOf(activity: Activity, id: Int): Int =
        ContextCompat.getColor(activity, id)
}
