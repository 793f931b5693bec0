/*
 * Runs each of three reward unlock sheets through the same taps with no rewarded ad to be had.
 * Each sheet is expected to show its loading toast, report locked and store no unlock. The `play`
 * helper takes the sheet's show function, its two button texts and its loading string, so the
 * tests differ only in which sheet they open and which Pro check they read back.
 */
package com.norvolio.smarttools.data

import android.app.Activity
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.ui.LegalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** With no rewarded ad to be had, each unlock sheet says so and grants nothing. */
@RunWith(RobolectricTestRunner::class)
class RewardSheetsTest {

    /**
     * Each test instance gets its own fully set-up activity, so the sheets have a window to attach
     * to.
     */
    private val activity: Activity = Robolectric.buildActivity(LegalActivity::class.java).setup().get()

    /** Shows a sheet, taps watch then later; returns "unlocked" / "locked" as the sheet reported. */
    private fun play(show: (Activity, () -> Unit, () -> Unit) -> Unit, watch: String, later: String, loading: Int): String {
        // The outcome stays empty if neither callback runs, which fails the "locked" assertions
        // just as "unlocked" would.
        var outcome = ""
        show(activity, { outcome = "unlocked" }, { outcome = "locked" })
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Watch is tapped first. Since no ad can load, the loading toast must appear.
        root.findText(watch)!!.performClick()
        // Idling lets work the tap posted, such as the toast, run before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(loading), ShadowToast.getTextOfLatestToast())
        // Later is tapped next, and the sheet is expected to answer through the locked callback.
        root.findText(later)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    @Test
    fun photoSheetGrantsNoBatch() {
        val outcome = play(
            { a, ok, no -> PhotoRewardSheet.show(a, ok, no) },
            activity.getString(R.string.pro_gate_photos_reward_watch, 5),
            activity.getString(R.string.pro_gate_photos_reward_later), R.string.pro_gate_photos_reward_ad_loading
        )
        assertEquals("locked", outcome)
        // The stored count of photo unlocks must still be 0.
        assertEquals(0, Pro.photoRewardUnlocks(activity))
    }

    @Test
    fun expensesBackupSheetKeepsBackupLocked() {
        val outcome = play(
            { a, ok, no -> ExpensesBackupRewardSheet.show(a, ok, no) },
            activity.getString(R.string.pro_gate_backup_reward_watch),
            activity.getString(R.string.pro_gate_backup_reward_later), R.string.pro_gate_backup_reward_ad_loading
        )
        assertEquals("locked", outcome)
        // Nothing was watched, so the backup gate stays shut.
        assertFalse(Pro.canUseExpensesBackup(activity))
    }

    @Test
    fun statusSaverSheetKeepsProFeaturesLocked() {
        val outcome = play(
            { a, ok, no -> StatusSaverRewardSheet.show(a, ok, no) },
            activity.getString(R.string.pro_gate_status_reward_watch),
            activity.getString(R.string.pro_gate_status_reward_later), R.string.pro_gate_status_reward_ad_loading
        )
        assertEquals("locked", outcome)
        assertFalse(Pro.canUseStatusSaverPro(activity))
    }
}
