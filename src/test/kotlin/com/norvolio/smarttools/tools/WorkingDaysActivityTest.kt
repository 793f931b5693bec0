/*
 * Sets a date range and three holidays through the working-days screen's dialogs. It then checks
 * the result tab and the history entry written by the save button. answerDatePicker runs the
 * action that opens a DatePickerDialog, sets the date and presses the positive button. It then
 * idles the main looper so the screen updates before the next step. Holidays are added on the
 * settings tab, each through a form with one name box and a date button.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sets [date] in the calendar that [opener] opens. */
private fun answerDatePicker(date: LocalDate, opener: () -> Unit) {
    opener()
    val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
    // DatePicker months count from 0, so December is passed as 11.
    picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class WorkingDaysActivityTest {

    @Test
    fun rangeWithTwoWeekdayHolidaysAndOneOnSaturdayGivesEightWorkDays() {
        val activity = Robolectric.buildActivity(WorkingDaysActivity::class.java).setup().get()
        val root = activity.window.decorView

        fun addHoliday(name: String, date: LocalDate) {
            root.findText(activity.getString(R.string.wd_add_holiday))!!.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val form = dialog.window!!.decorView
            form.descendants().filterIsInstance<EditText>().single().setText(name)
            // The date button opens on today.
            answerDatePicker(date) { form.findText(LocalDate.now().format(DateTimeFormatter.ofPattern("MMM d, yyyy")))!!.performClick() }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The start and end rows show their labels in capitals, so the uppercased string is
        // searched for and its parent row clicked.
        answerDatePicker(LocalDate.of(2024, 12, 23)) {
            (root.findText(activity.getString(R.string.wd_start).uppercase())!!.parent as View).performClick()
        }
        answerDatePicker(LocalDate.of(2025, 1, 3)) {
            (root.findText(activity.getString(R.string.wd_end).uppercase())!!.parent as View).performClick()
        }
        root.findText(activity.getString(R.string.wd_tab_settings))!!.performClick()
        addHoliday("Christmas", LocalDate.of(2024, 12, 25))
        addHoliday("New Year", LocalDate.of(2025, 1, 1))
        addHoliday("Boxing Saturday", LocalDate.of(2024, 12, 28))
        assertTrue(root.shows("Christmas"))
        root.findText(activity.getString(R.string.wd_tab_result))!!.performClick()

        // Mon 23 Dec to Fri 3 Jan is 12 days: one weekend (28–29 Dec) and two weekday holidays;
        // the Saturday holiday is a weekend day already.
        assertTrue(root.shows("8"))
        // The caption receives the 12 calendar days and the 2 holidays that fell on work days.
        assertTrue(root.shows(activity.getString(R.string.wd_caption, 12, 2)))
        // The two holidays are shown as a deduction written with the minus sign character, not a
        // hyphen.
        assertTrue(root.shows("−2"))

        // History is read right after this click, so the save button is what writes the entry.
        root.findText(activity.getString(R.string.st_save_to_history))!!.performClick()
        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Working Days", newest.toolId)
        // Only the two weekday holidays are counted in the summary, though three were added.
        assertEquals("Dec 23, 2024 → Jan 3, 2025 · 2 holidays", newest.summary)
        assertEquals("8 work days", newest.result)
    }
}
