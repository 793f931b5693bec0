/*
 * Picks two dates on the date-difference screen and checks the day count, the years-months-days
 * caption, the weeks and weekday figures, and the history entry written by the save button.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.pickDate
import com.norvolio.smarttools.shows
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateDifferenceActivityTest {

    @Test
    fun pickedDatesShowDaysAndBusinessDaysAndSaveToHistory() {
        val activity = Robolectric.buildActivity(DateDifferenceActivity::class.java).setup().get()
        val root = activity.window.decorView

        // pickDate finds a row by its shown text, and these labels are shown upper-cased.
        root.pickDate(activity.getString(R.string.dd_from).uppercase(), LocalDate.of(2024, 1, 1))
        root.pickDate(activity.getString(R.string.dd_to).uppercase(), LocalDate.of(2024, 3, 1))

        // January 31 + leap February 29 = 60 days from a Monday: 8 weeks and Mon–Thu, 44 weekdays.
        val caption = "0 years, 2 months, 0 days"
        assertTrue(root.shows("60"))
        assertTrue(root.shows(caption))
        assertTrue(root.shows(activity.getString(R.string.dd_weeks_value, 8, 4)))
        assertTrue(root.shows(activity.getString(R.string.dd_days_value, 44)))
        // 61 is one more than the 60-day gap, which is the count with both end dates included.
        assertTrue(root.shows(activity.getString(R.string.dd_days_value, 61)))

        // Here the entry comes from tapping save, and it is then read as the first in the store.
        root.findText(activity.getString(R.string.st_save_to_history))!!.performClick()
        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Date Difference", newest.toolId)
        assertEquals("Jan 1 2024 → Mar 1 2024", newest.summary)
        // The stored result combines the 60 days with the same caption shown on screen.
        assertEquals(activity.getString(R.string.dd_history_days, 60, caption), newest.result)
    }
}
