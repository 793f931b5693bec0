/*
 * Enters a bill and a custom tip rate, then raises the head count with the + button. It checks the
 * tip, total and per-person rows, all formatted through Fmt.money. The summary, read after
 * pausing, joins bill, rate and head count with " · ". Afterwards a negative bill must show the
 * positive-value error and remove the total card. The second test checks that emptying the bill
 * removes the result rows.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The preset-chip path and logging once are in ui/BaseToolActivityTest; this is the custom rate and the split. */
@RunWith(RobolectricTestRunner::class)
class TipActivityTest {

    @Test
    fun customTipSplitAmongFourAndANegativeBillIsRefused() {
        val controller = Robolectric.buildActivity(TipActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val bill = activity.getString(R.string.calc_tip_bill)

        root.field(bill).setText("1000")
        root.field(activity.getString(R.string.calc_tip_custom_field)).setText("12.5")
        // Three taps give the four people named in the summary, so the count starts at 1.
        repeat(3) { root.findText("+")!!.performClick() }
        // 12.5% of 1000 is 125; 1125 shared by 4 is 281.25 each.
        assertTrue(root.shows(activity.getString(R.string.calc_tip_row_tip, "12.5%")))
        assertTrue(root.shows(Fmt.money(activity, 125.0)))
        assertTrue(root.shows(Fmt.money(activity, 1125.0)))
        assertTrue(root.shows(activity.getString(R.string.calc_tip_per_person, Fmt.money(activity, 281.25))))
        controller.pause()
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("Tip Calculator", entry.toolId)
        // The trailing "4p" is the head count of four.
        assertEquals("${Fmt.money(activity, 1000.0)} · 12.5% · 4p", entry.summary)

        root.field(bill).setText("-50")
        assertTrue(root.fieldBox(bill).shows(activity.getString(R.string.err_positive)))
        assertFalse(root.shows(activity.getString(R.string.calc_tip_total_title)))
    }

    @Test
    fun clearingTheBillEmptiesTheResultCard() {
        val activity = Robolectric.buildActivity(TipActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.field(activity.getString(R.string.calc_tip_bill)).setText("1000")
        assertTrue(root.shows(activity.getString(R.string.calc_tip_row_per_person)))

        // Clearing the box must remove the per-person row that the 1000 bill drew.
        root.field(activity.getString(R.string.calc_tip_bill)).setText("")
        assertFalse(root.shows(activity.getString(R.string.calc_tip_row_per_person)))
    }
}
