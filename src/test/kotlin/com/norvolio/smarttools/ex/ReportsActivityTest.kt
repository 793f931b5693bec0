/*
 * Opens the reports screen over a seeded ledger. It checks this period's spend, the comparison
 * with the period before, the free-history note once a longer range is picked, and the empty
 * state.
 */
package com.norvolio.smarttools.ex

import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ReportsActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReportsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    @Test
    fun spendIsTotalledPerRangeAndFreeHistoryStopsAtTwoPeriods() {
        val today = LocalDate.now()
        record(app, 30_000, category = ExCategory.DINING, date = today)
        record(app, 20_000, category = ExCategory.RENT, date = today.minusMonths(1))
        // The spend is spread over three months: 30_000 now, 20_000 a month back and 70_000 two
        // months back.
        record(app, 70_000, category = ExCategory.RENT, date = today.minusMonths(2))
        val root = Robolectric.buildActivity(ReportsActivity::class.java).setup().get().window.decorView

        assertTrue(root.shows(Money.format(30_000, "INR")))
        // 30_000 against last month's 20_000 is half as much again, matching the 50 the message is
        // filled with.
        assertTrue(root.shows(app.getString(R.string.ex_reports_more, 50)))
        // The default range covers no period beyond the free limit, so the note is not shown yet.
        assertFalse(root.shows(app.getString(R.string.pro_history_limited_note)))

        root.tap(app.getString(R.string.ex_cf_range_6m))
        // Without Pro only this period and the one before count: the month two back stays out.
        assertTrue(root.shows(app.getString(R.string.pro_history_limited_note)))
        // Only 30_000 + 20_000 = 50_000 counts. Had the older month counted, the total would be
        // 120_000.
        assertTrue(root.shows(Money.format(50_000, "INR")))
    }

    @Test
    fun emptyLedgerSaysSo() {
        val root = Robolectric.buildActivity(ReportsActivity::class.java).setup().get().window.decorView
        assertTrue(root.shows(app.getString(R.string.ex_reports_empty_title)))
    }
}
