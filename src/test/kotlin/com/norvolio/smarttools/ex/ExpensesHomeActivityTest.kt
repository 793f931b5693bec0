/*
 * Opens the expenses home screen over a ledger seeded in each test and checks the period summary.
 * The checks cover spend, budget left, category names, the count of entries kept out for being in
 * another currency, and the empty state. The add action is checked through the activity it starts.
 */
package com.norvolio.smarttools.ex

import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AddExpenseActivity
import com.norvolio.smarttools.tools.ExpensesHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpensesHomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    private fun open() = Robolectric.buildActivity(ExpensesHomeActivity::class.java).setup().get()

    @Test
    fun periodShowsSpendAgainstTheBudgetAndAddsAnEntry() {
        ExpenseStore.setBudget(app, CatChoice(ExCategory.GROCERIES), 100_000)
        // 25_000 spent against the 100_000 GROCERIES budget leaves 75_000, the figure the
        // left-to-spend line must show.
        record(app, 25_000, note = "Market")
        val activity = open()
        val root = activity.window.decorView

        assertTrue(root.shows(Money.format(25_000, "INR")))
        assertTrue(root.shows(app.getString(R.string.ex_ov_left, Money.format(75_000, "INR"), Money.format(100_000, "INR"))))
        assertTrue(root.shows("Groceries"))
        // The tap climbs from the label to the nearest clickable view, so the listener may sit on
        // a surrounding row or button.
        root.tap(app.getString(R.string.ex_home_add))
        assertEquals(AddExpenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun entriesInAnotherCurrencyAreLeftOutAndCounted() {
        record(app, 10_000)
        // The USD entry is kept out of the INR total, which stays 10_000. It is counted once, with
        // INR named, in the foreign-entries note.
        record(app, 5_000, currency = "USD")
        val root = open().window.decorView
        assertTrue(root.shows(Money.format(10_000, "INR")))
        assertTrue(root.shows(app.resources.getQuantityString(R.plurals.ex_home_foreign_excluded, 1, 1, "INR")))
    }

    @Test
    fun emptyLedgerInvitesTheFirstEntry() {
        assertTrue(open().window.decorView.shows(app.getString(R.string.ex_home_empty_title)))
    }
}
