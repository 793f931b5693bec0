/*
 * Checks the interest screen. It takes a principal, a rupee rate per 100 a month, and a start and
 * end date picked through date dialogs. The term comes out in years, months and days, and the
 * interest and total follow from it. The first test finds the entry in history without a pause or
 * a save tap. The other tests check that an end before the start is flagged and logs nothing, that
 * moving the start earlier clears the flag and shows the end date again, and that a negative rate
 * clears the output.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.pickDate
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.util.Fmt
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterestActivityTest {

    @Test
    fun rupeeRateOverPickedDatesShowsTotalAndLogsIt() {
        val activity = Robolectric.buildActivity(InterestActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_c_principal)).setText("1000")
        root.field(activity.getString(R.string.calc_int_rate)).setText("2")
        // pickDate finds the row by the label text, here used as it stands, without upper-casing.
        root.pickDate(activity.getString(R.string.calc_int_start), LocalDate.of(2024, 1, 1))
        root.pickDate(activity.getString(R.string.calc_int_end), LocalDate.of(2025, 3, 16))

        // 1 y 2 m 15 d is 14.5 months; ₹2 per ₹100 a month on 1,000 is 20 a month, 290 in all.
        val total = Fmt.money(activity, 1290.0)
        // The term string takes years, months and days as three separate numbers: 1, 2 and 15.
        assertTrue(root.shows(activity.getString(R.string.calc_int_term_value, 1, 2, 15)))
        assertTrue(root.shows(Fmt.money(activity, 290.0)))
        assertTrue(root.shows(total))

        // No pause or save tap comes first, so the entry must already be written once every input
        // is valid.
        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Interest Calculator", newest.toolId)
        // The summary gives the term in years and months only, dropping the 15 days.
        assertEquals("${Fmt.money(activity, 1000.0)} · 2 · 1y 2m", newest.summary)
        assertEquals(total, newest.result)
    }

    @Test
    fun endBeforeStartIsFlaggedOnTheEndRow() {
        val activity = Robolectric.buildActivity(InterestActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_c_principal)).setText("1000")
        root.field(activity.getString(R.string.calc_int_rate)).setText("2")
        root.pickDate(activity.getString(R.string.calc_int_start), LocalDate.of(2024, 1, 1))
        // The count is taken after a valid start but before the bad end, so the final check covers
        // only what the bad end does.
        val logged = HistoryStore.get(activity).entries().size
        root.pickDate(activity.getString(R.string.calc_int_end), LocalDate.of(2023, 12, 31))

        assertTrue(root.shows(activity.getString(R.string.calc_int_end_before_start)))
        // The per-month label disappears while the range is invalid.
        assertFalse(root.shows(activity.getString(R.string.calc_int_per_month)))
        assertEquals(logged, HistoryStore.get(activity).entries().size)
    }

    @Test
    fun anEarlierStartMendsTheRangeAndTheEndRowShowsItsDateAgain() {
        val activity = Robolectric.buildActivity(InterestActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_c_principal)).setText("1000")
        root.field(activity.getString(R.string.calc_int_rate)).setText("2")
        root.pickDate(activity.getString(R.string.calc_int_start), LocalDate.of(2024, 1, 1))
        root.pickDate(activity.getString(R.string.calc_int_end), LocalDate.of(2023, 12, 31))
        // Only the start moves, to a date before the unchanged 31 Dec 2023 end, which makes the
        // range valid again.
        root.pickDate(activity.getString(R.string.calc_int_start), LocalDate.of(2023, 6, 1))

        // The end row shows its date in day-month-year form once the error has left it.
        assertTrue(root.shows("31 Dec 2023"))
        assertFalse(root.shows(activity.getString(R.string.calc_int_end_before_start)))
    }

    @Test
    fun negativeRateClearsTheOutputAsANonPositivePrincipalDoes() {
        val activity = Robolectric.buildActivity(InterestActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_c_principal)).setText("1000")
        root.field(activity.getString(R.string.calc_int_rate)).setText("2")
        // A valid principal and rate alone are enough for the per-month line to appear, before any
        // dates are picked.
        assertTrue(root.shows(activity.getString(R.string.calc_int_per_month)))
        root.field(activity.getString(R.string.calc_int_rate)).setText("-2")
        assertFalse(root.shows(activity.getString(R.string.calc_int_per_month)))
    }
}
