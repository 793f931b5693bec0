/*
 * Drives the age calculator through its two date pickers and checks the age it shows, what it logs
 * to history, and how it refuses a birth date after the reference date. The first test opens each
 * DatePickerDialog by hand and confirms it, while the second uses the shared pickDate helper.
 * Results recompute after every pick, so the order of picks matters. The error appears as soon as
 * the birth date is later than the reference date, and clears when a later pick puts them back in
 * order.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.pickDate
import com.norvolio.smarttools.shows
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AgeActivityTest {

    @Test
    fun pickedDatesGiveTheAgeAndABirthDateAfterTheOtherIsRefused() {
        val activity = Robolectric.buildActivity(AgeActivity::class.java).setup().get()
        val root = activity.window.decorView
        val history = HistoryStore.get(activity)

        /** Taps the date row labelled [label] and sets the picker to the given day. */
        fun pick(label: String, year: Int, month: Int, day: Int) {
            (root.findText(label)!!.parent as android.view.View).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months start at 0, so the calendar month is lowered by one.
            picker.updateDate(year, month - 1, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The dialog hands the tap on through the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }

        pick(activity.getString(R.string.calc_age_at), 2024, 3, 10)
        pick(activity.getString(R.string.calc_age_dob), 1990, 5, 15)
        // 15 May 1990 to 10 Mar 2024: 33 years to 15 May 2023, 9 months to 15 Feb 2024, then
        // 14 days to the end of February (a leap year) and 10 more.
        assertTrue(root.shows("33"))
        assertTrue(root.shows(activity.getString(R.string.calc_age_sub, 9, 24)))
        // 12,353 days from 15 May 1990 to 10 Mar 2024, shown with a grouping comma: 12,053 over
        // the 33 years, which include 8 leap days, plus 300 more.
        assertTrue(root.shows("12,353"))
        // 66 is the number of days from 10 March to 15 May 2024, the next birthday: 21 + 30 + 15.
        assertTrue(root.shows(activity.getString(R.string.calc_age_days, 66)))
        val entry = history.entries().first()
        assertEquals("Age Calculator", entry.toolId)
        // The history entry keeps the birth date as its summary and the age in years and months as
        // its result.
        assertEquals("15 May 1990", entry.summary)
        assertEquals("33 yrs 9 mo", entry.result)

        val logged = history.entries().size
        // A birth date in 2025, after the 2024 reference date, hides the age, shows the error, and
        // logs nothing.
        pick(activity.getString(R.string.calc_age_dob), 2025, 1, 1)
        assertTrue(root.shows(activity.getString(R.string.err_dob_future)))
        assertFalse(root.shows("33"))
        assertEquals(logged, history.entries().size)
    }

    @Test
    fun aLaterReferenceDateShowsTheBirthDateAgainInPlaceOfTheError() {
        val activity = Robolectric.buildActivity(AgeActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.pickDate(activity.getString(R.string.calc_age_dob), LocalDate.of(1990, 5, 15))
        // A reference date before the birth date gives the same error as a birth date that is too
        // late.
        root.pickDate(activity.getString(R.string.calc_age_at), LocalDate.of(1989, 1, 1))
        assertTrue(root.shows(activity.getString(R.string.err_dob_future)))

        root.pickDate(activity.getString(R.string.calc_age_at), LocalDate.of(2024, 3, 10))
        // Fixing the reference date shows the stored birth date again, so the birth date was kept
        // through the error.
        assertTrue(root.shows("15 May 1990"))
        assertFalse(root.shows(activity.getString(R.string.err_dob_future)))
    }
}
