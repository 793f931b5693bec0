/*
 * Tests the income and cashflow screen. It covers net cashflow and savings rate for the period,
 * the range chips with the free history limit, the add-income shortcut, and per-currency display
 * of recent income. It also covers the income-sources tab, where sources are added, edited,
 * deleted and started from untracked income. Editors open as dialog sheets read through sheet(),
 * which returns only the top one, and deletions go through an alert answered on the main looper.
 * Amounts are compared via Money.formatShort, so the checks do not depend on its exact output.
 */
package com.norvolio.smarttools.ex

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AddExpenseActivity
import com.norvolio.smarttools.tools.IncomeCashflowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class IncomeCashflowActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    private fun open() = Robolectric.buildActivity(IncomeCashflowActivity::class.java).setup().get()

    /**
     * Returns only the top-most dialog. After a nested sheet opens, the editor underneath must
     * already be held in a variable.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Picks the first EditText whose hint equals the text exactly, and throws
     * NoSuchElementException when none matches.
     */
    private fun View.input(hint: String) = descendants().filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * Opens the screen and switches to the sources tab before returning its root view.
     */
    private fun openSources(): View =
        open().window.decorView.also { it.tap(app.getString(R.string.ex_cashflow_sources)) }

    @Test
    fun netCashflowAndSavingsRateOfThePeriod() {
        record(app, 100_000, kind = TxnKind.INCOME, note = "Salary")
        record(app, 40_000)
        // Two months back, this income falls outside the current period, and below it also falls
        // outside the free window.
        record(app, 500_000, kind = TxnKind.INCOME, note = "Salary", date = LocalDate.now().minusMonths(2))
        val activity = open()
        val root = activity.window.decorView

        // 100_000 income less 40_000 spend gives 60_000 net, and 60_000 / 100_000 gives the 60%
        // savings rate.
        assertTrue(root.shows(Money.formatShort(60_000, "INR")))
        assertTrue(root.shows("60%"))

        root.tap(app.getString(R.string.ex_cf_range_3m))
        // Without Pro the window stops at two periods: the income two months back stays out.
        assertTrue(root.shows(app.getString(R.string.pro_history_limited_note)))
        // Had the older income counted, the net would be 560_000; it stays 60_000.
        assertTrue(root.shows(Money.formatShort(60_000, "INR")))

        root.tap(app.getString(R.string.ex_cf_add_income))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddExpenseActivity::class.java.name, started.component!!.className)
        // The add-income shortcut opens the add-expense screen, switched to income by the
        // kind_income extra.
        assertTrue(started.getBooleanExtra("kind_income", false))
    }

    @Test
    fun recentIncomeShowsEachEntryInItsOwnCurrency() {
        record(app, 100_000, kind = TxnKind.INCOME, note = "Salary")
        record(app, 25_000, kind = TxnKind.INCOME, note = "Client", currency = "USD")
        val root = open().window.decorView

        assertTrue(root.shows(Money.formatShort(25_000, "USD")))
        // The USD income appears only in USD formatting, never relabelled as INR.
        assertFalse(root.shows(Money.formatShort(25_000, "INR")))
    }

    @Test
    fun sourceIsAddedEditedAndDeleted() {
        record(app, 100_000, kind = TxnKind.INCOME, note = "Acme Ltd")
        val root = openSources()

        // The add button's label is a plus and two spaces followed by the string.
        root.tap("+  " + app.getString(R.string.ex_cf_add_source))
        val editor = sheet()
        editor.input(app.getString(R.string.ex_cf_source_name_hint)).setText("Acme Ltd")
        // The type row shows the current type, salary, and tapping it opens the type list.
        editor.tap(app.getString(R.string.ex_src_salary))
        // The type list opens in a sheet of its own over the editor.
        sheet().tap(app.getString(R.string.ex_src_freelance))
        // editor was captured before the type sheet opened, so Save is looked for in the source
        // editor itself.
        editor.tap(app.getString(R.string.ex_cf_save_source))
        val added = ExpenseStore.incomeSources(app).single()
        assertEquals("Acme Ltd" to SourceType.FREELANCE, added.name to added.type)
        // The income entry's note matches the new source's name, and the screen is expected to
        // attribute all of it, 100%, to that source.
        assertTrue(root.shows(app.getString(R.string.ex_cf_of_total, 100)))

        root.tap("Acme Ltd")
        sheet().tap(app.getString(R.string.ex_cf_edit_source))
        sheet().tap(app.getString(R.string.ex_cf_source_primary))
        sheet().tap(app.getString(R.string.ex_cf_save_source))
        val edited = ExpenseStore.incomeSources(app).single()
        // Editing keeps the same id and turns primary on.
        assertEquals(added.id to true, edited.id to edited.primary)

        root.tap("Acme Ltd")
        sheet().tap(app.getString(R.string.ex_goals_delete))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ExpenseStore.incomeSources(app).isEmpty())
        // With the source gone, the Acme Ltd income is shown as untracked again.
        assertTrue(root.shows(app.getString(R.string.ex_cf_untracked)))
    }

    @Test
    fun untrackedIncomeStartsASourceUnderItsName() {
        record(app, 20_000, kind = TxnKind.INCOME, note = "Bonus")
        val root = openSources()

        // Tapping an untracked income opens the editor with the entry's note filled in as the
        // name.
        root.tap("Bonus")
        assertEquals("Bonus", sheet().input(app.getString(R.string.ex_cf_source_name_hint)).text.toString())
        sheet().tap(app.getString(R.string.ex_cf_save_source))
        assertEquals(listOf("Bonus"), ExpenseStore.incomeSources(app).map { it.name })
        assertFalse(root.shows(app.getString(R.string.ex_cf_untracked)))
    }

    @Test
    fun sourceNeedsANameOfItsOwn() {
        record(app, 20_000, kind = TxnKind.INCOME, note = "Bonus")
        val root = openSources()
        root.tap("Bonus")
        // Saves Bonus as a source, giving the later attempts a name to clash with.
        sheet().tap(app.getString(R.string.ex_cf_save_source))

        root.tap("+  " + app.getString(R.string.ex_cf_add_source))
        // Saving with the name field empty is refused with a toast. The same sheet is still used
        // on the next line.
        sheet().tap(app.getString(R.string.ex_cf_save_source))
        assertEquals(app.getString(R.string.ex_cf_source_need_name), ShadowToast.getTextOfLatestToast())

        // Names match without regard to case or surrounding spaces.
        sheet().input(app.getString(R.string.ex_cf_source_name_hint)).setText(" bonus ")
        sheet().tap(app.getString(R.string.ex_cf_save_source))
        // The clash message carries the trimmed text as typed, and no second source is stored.
        assertEquals(app.getString(R.string.ex_cf_source_exists, "bonus"), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ExpenseStore.incomeSources(app).size)
    }
}
