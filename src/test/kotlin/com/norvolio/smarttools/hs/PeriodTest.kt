/*
 * Covers the period tracker screen and PeriodMath. The screen tests log a start through the date
 * picker or seed HealthLog directly, then read the dates and the error toast that the screen
 * shows. The last test calls PeriodMath.compute with fixed dates. Dates are matched through
 * shortFormat, so they follow the default locale's month names.
 */
package com.norvolio.smarttools.hs

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.PeriodTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The Period Tracker screen and the cycle math under it. */
@RunWith(RobolectricTestRunner::class)
class PeriodTest {

    /**
     * Day and short month name, for example 9 Mar.
     */
    private val shortFormat = DateTimeFormatter.ofPattern("d MMM")

    /** Taps the + of the stepper labelled [label] [times] times. */
    private fun View.stepUp(label: String, times: Int) {
        // The label and its + button share a parent, so the button is looked for among that
        // parent's descendants; first throws if there is none.
        val step = (findText(label)!!.parent as ViewGroup).descendants().first { it is TextView && it.text == "+" }
        repeat(times) { step.performClick() }
    }

    @Test
    fun loggedStartShowsTheCycleDayAndPredictions() {
        val activity = Robolectric.buildActivity(PeriodTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView
        // With nothing logged the empty message shows.
        assertNotNull(root.findText(activity.getString(R.string.hl_period_none)))

        // Nine days back makes today day 10 of the cycle.
        val start = LocalDate.now().minusDays(9)
        (root.findText(activity.getString(R.string.hl_period_started))!!.parent as View).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, hence monthValue − 1.
        picker.updateDate(start.year, start.monthValue - 1, start.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the picker's result settle on the main looper before saving.
        shadowOf(Looper.getMainLooper()).idle()
        root.findText(activity.getString(R.string.hl_save))!!.performClick()

        assertEquals(start, HealthLog.periodStart(activity))
        // Default 28-day cycle: day 10, next period 28 days after the start, ovulation on day 15.
        assertNotNull(root.findText(start.plusDays(28).format(shortFormat)))
        // 28 − 9 = 19 days until the next period.
        assertNotNull(root.findText(activity.resources.getQuantityString(R.plurals.hl_period_days, 19, 19)))
        assertNotNull(root.findText(start.plusDays(14).format(shortFormat)))
        // The fertile range runs from day 10 to day 16, that is start + 9 to start + 15.
        assertNotNull(root.findText(activity.getString(R.string.hl_period_range,
            start.plusDays(9).format(shortFormat), start.plusDays(15).format(shortFormat))))
    }

    @Test
    fun periodAsLongAsTheCycleIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val saved = LocalDate.now().minusDays(3)
        // A cycle of 20 days and a period of 19, so one step up makes them equal.
        HealthLog.periodLog(app, saved, 20, 19)
        val activity = Robolectric.buildActivity(PeriodTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView

        // One step raises the period length from 19 to 20, the cycle length.
        root.stepUp(activity.getString(R.string.hl_period_period_len), 1)
        root.findText(activity.getString(R.string.hl_save))!!.performClick()

        assertEquals(activity.getString(R.string.hl_period_err_lengths), ShadowToast.getTextOfLatestToast())
        // The refused value is not stored.
        assertEquals(19, HealthLog.periodPeriodLen(app))
    }

    @Test
    fun cycleDayWrapsIntoLaterCyclesAndBeforeTheLoggedStart() {
        val start = LocalDate.of(2026, 1, 1)
        val later = PeriodMath.compute(start, 28, 5, start.plusDays(30))
        // 30 days in, 30 mod 28 = 2 gives day 3.
        assertEquals(3, later.dayInCycle)
        // The next start is two whole cycles after the logged one.
        assertEquals(start.plusDays(56), later.nextPeriod)
        // Day 3 falls inside the 5-day period.
        assertEquals("Period", later.phase)
        // Three days before the start is day 26 of the cycle before it.
        assertEquals(26, PeriodMath.compute(start, 28, 5, start.minusDays(3)).dayInCycle)
        // start + 14 is day 15, the ovulation day.
        assertEquals("Ovulation likely", PeriodMath.compute(start, 28, 5, start.plusDays(14)).phase)
    }
}
