/*
 * Drives the percentage screen under Robolectric and checks the results it shows. Typing into the
 * labelled boxes is expected to redraw the result straight away. HistoryStore is checked only
 * after controller.pause(), which is where the entry is expected to appear. The second half
 * switches to the change segment. There a starting value of zero must show its own error in that
 * box and add no history entry.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PercentageActivityTest {

    @Test
    fun percentOfReachesHistoryAndAChangeFromZeroIsRefused() {
        val controller = Robolectric.buildActivity(PercentageActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val valueA = activity.getString(R.string.calc_pct_value_a)
        val history = HistoryStore.get(activity)

        // 20% of 150 is 30; the other 80% is 120.
        root.field(valueA).setText("20")
        root.field(activity.getString(R.string.calc_pct_value_b)).setText("150")
        // 20% of 150 is 20 / 100 × 150 = 30, and the remainder is 150 − 30 = 120.
        assertTrue(root.shows("30"))
        assertTrue(root.shows("120"))
        controller.pause()
        val entry = history.entries().first()
        assertEquals("Percentage Calculator", entry.toolId)
        assertEquals(activity.getString(R.string.calc_pct_cap_of, "20", "150"), entry.summary)
        assertEquals("30", entry.result)

        // The count is taken after the first pause, so the comparison at the end sees only what
        // the second pause adds. The resume returns the activity to the resumed state before it is
        // paused again.
        val logged = history.entries().size
        controller.resume()
        root.findText(activity.getString(R.string.calc_pct_seg_change))!!.performClick()
        root.field(valueA).setText("0")
        assertTrue(root.fieldBox(valueA).shows(activity.getString(R.string.calc_c_cannot_zero)))
        controller.pause()
        assertEquals(logged, history.entries().size)
    }
}
