/*
 * Converts a typed hour value into a unit chosen from a list dialog. It checks the result line,
 * the breakdown and the HistoryStore entry. The choose helper clicks the row holding the label and
 * takes the latest dialog. It clicks the list position whose item text equals the wanted unit,
 * then idles the main looper so posted work runs before the assertions. History is read with no
 * pause, so picking the unit is what logs here.
 */
package com.norvolio.smarttools.tools

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Taps the picker row labelled [label] and chooses the item [item] in the list that opens. */
private fun View.choose(label: String, item: String) {
    (findText(label)!!.parent as View).performClick()
    val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    // Matching by text keeps the test independent of the order of units in the list. first()
    // throws if no item matches.
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    // Without idling, work posted by the item click might not have run when the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class TimeConverterActivityTest {

    @Test
    fun hoursToPickedDaysShowWithBreakdownAndAreLogged() {
        val activity = Robolectric.buildActivity(TimeConverterActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_c_value)).setText("25.5")
        root.choose(activity.getString(R.string.calc_c_to), "Day (d)")

        // 25.5 h is 91,800 s: 1 day, 1 hour and 30 minutes, or 1.0625 days.
        assertTrue(root.shows("25.5 h ="))
        assertTrue(root.shows("1.0625"))
        assertTrue(root.shows("1 d  1 h  30 min"))
        // 25.5 × 60 = 1,530 minutes, written with a grouping comma.
        assertTrue(root.shows("1,530 min"))

        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Time Converter", newest.toolId)
        assertEquals("25.5 h", newest.summary)
        assertEquals("1.0625 d", newest.result)
    }

    @Test
    fun negativeValueShowsNoResultAndLogsNothing() {
        val activity = Robolectric.buildActivity(TimeConverterActivity::class.java).setup().get()
        val root = activity.window.decorView
        val logged = HistoryStore.get(activity).entries().size

        val value = root.field(activity.getString(R.string.calc_c_value))
        // A valid value goes in first, so the checks below prove its result is taken away, not
        // merely never drawn. 2 h would have shown as 2 × 3600 = 7,200 s.
        value.setText("2")
        value.setText("-3")
        root.choose(activity.getString(R.string.calc_c_to), "Day (d)")

        assertFalse(root.shows("2 h ="))
        assertFalse(root.shows("7,200 s"))
        assertEquals(logged, HistoryStore.get(activity).entries().size)
    }
}
