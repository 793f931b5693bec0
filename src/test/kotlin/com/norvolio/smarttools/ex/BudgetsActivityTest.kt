/*
 * Checks the budgets screen. It sets a category limit and flags overspending, refuses a blank
 * limit, removes a limit, moves the day the budget month starts and adds an own category. Each
 * action opens a sheet, read as the latest dialog, and the results are checked in ExpenseStore and
 * in the screen's texts.
 */
package com.norvolio.smarttools.ex

import android.view.View
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BudgetsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BudgetsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    /**
     * Returns the decor view rather than the activity, since the tests only tap and read texts.
     */
    private fun open() = Robolectric.buildActivity(BudgetsActivity::class.java).setup().get().window.decorView

    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * The limit sheet must hold exactly one EditText, or single() throws; the text is typed there
     * and saved.
     */
    private fun typeCap(text: String) {
        sheet().descendants().filterIsInstance<EditText>().single().setText(text)
        sheet().tap(app.getString(R.string.ex_add_save))
    }

    @Test
    fun categoryGetsALimitAndOverspendIsFlagged() {
        // 60,000 minor units are spent on dining before any limit exists.
        record(app, 60_000, category = ExCategory.DINING)
        val root = open()
        root.tap(app.getString(R.string.ex_budgets_add))
        sheet().tap("Dining")
        // 500 becomes a cap of 50,000; the 60,000 already spent is over it, so one category counts
        // as over budget and the over-by label shows.
        typeCap("500")

        assertEquals(listOf(Budget(ExCategory.DINING, 50_000)), ExpenseStore.budgets(app))
        assertTrue(root.shows(app.resources.getQuantityString(R.plurals.ex_budgets_over, 1, 1)))
        assertTrue(root.shows(app.getString(R.string.ex_budgets_over_by)))
    }

    @Test
    fun blankLimitIsRefused() {
        open().tap(app.getString(R.string.ex_budgets_add))
        sheet().tap("Rent")
        typeCap("")
        // An empty limit is refused with the enter-amount toast, and no budget is stored.
        assertEquals(app.getString(R.string.ex_add_enter_amount), ShadowToast.getTextOfLatestToast())
        assertTrue(ExpenseStore.budgets(app).isEmpty())
    }

    @Test
    fun removingALineClearsIt() {
        // A Rent limit of 90,000 is set in the store; tapping its row opens a sheet whose remove
        // action clears it.
        ExpenseStore.setBudget(app, CatChoice(ExCategory.RENT), 90_000)
        open().tap("Rent")
        sheet().tap(app.getString(R.string.ex_budgets_remove))
        assertTrue(ExpenseStore.budgets(app).isEmpty())
    }

    @Test
    fun budgetMonthCanStartOnAnotherDay() {
        val root = open()
        // The calendar-month button opens a list of days; picking day 25 makes the budget month
        // start on the 25th, and the screen then shows that day's label.
        root.tap(app.getString(R.string.ex_budgets_calendar_month))
        sheet().tap(app.getString(R.string.ex_budgets_day_n, 25))
        assertEquals(25, ExpenseStore.monthStartsOn(app))
        assertTrue(root.shows(app.getString(R.string.ex_budgets_day_n, 25)))
    }

    @Test
    fun ownCategoryIsCreatedAndListed() {
        val root = open()
        root.tap(app.getString(R.string.ex_budgets_add_category))
        // The new name is typed into the sheet's one field and saved; it is then stored among the
        // custom category names and listed on screen.
        sheet().descendants().filterIsInstance<EditText>().single().setText("Gym")
        sheet().tap(app.getString(R.string.ex_add_save))
        assertEquals(listOf("Gym"), ExpenseStore.customCategoryNames(app))
        assertTrue(root.shows("Gym"))
    }
}
