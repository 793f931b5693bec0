/*
 * Robolectric tests for the countdown timer, with time moved by pass and the finish detected as a
 * newly shown dialog. Each test taps reset first so it starts from a known length.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.CountdownTimerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CountdownTimerActivityTest {

    @Test
    fun aPresetCountsDownPausesResumesAndRingsAtTheEnd() {
        val controller = Robolectric.buildActivity(CountdownTimerActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_cd_reset))
        // Picks the one-minute preset.
        root.tap(activity.getString(R.string.pd_cd_minutes_short, 1))
        root.type(activity.getString(R.string.pd_cd_label), "Tea")
        root.tap(activity.getString(R.string.pd_cd_start))
        pass(20_000)
        root.tap(activity.getString(R.string.pd_cd_pause))
        // Paused time does not count: the 60 s here must leave the remaining time unchanged.
        pass(60_000)
        assertTrue(root.shows(activity.getString(R.string.pd_cd_resume)))
        root.tap(activity.getString(R.string.pd_cd_resume))
        pass(39_000)
        // Running time so far is 20 + 39 = 59 s, one second short. The dialog count is taken here;
        // two more seconds make 61 s, and exactly one new dialog must appear, carrying the label.
        val dialogs = ShadowDialog.getShownDialogs().size
        pass(2_000)
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        val alert = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(alert.findText(activity.getString(R.string.pd_cd_done_title)) != null)
        assertTrue(alert.findText("Tea") != null)
        // After it rings, the start button returns.
        assertTrue(root.shows(activity.getString(R.string.pd_cd_start)))
    }

    @Test
    fun aLengthOfNothingDoesNotStart() {
        val activity = Robolectric.buildActivity(CountdownTimerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_cd_reset))
        // Zero minutes and empty seconds make a length of zero, which must bring a toast and leave
        // the start button in place.
        root.type(activity.getString(R.string.pd_cd_minutes), "0")
        root.type(activity.getString(R.string.pd_cd_seconds), "")
        root.tap(activity.getString(R.string.pd_cd_start))
        assertEquals(activity.getString(R.string.pd_cd_need_time), ShadowToast.getTextOfLatestToast())
        assertTrue(root.shows(activity.getString(R.string.pd_cd_start)))
    }
}
