/*
 * Robolectric tests for the transactions list: searching, filtering by kind, editing and deleting
 * entries through their row sheets, and handling receipt photos. Entries are seeded with record()
 * in minor units before the activity opens. Each check then reads ExpenseStore or the shown toasts
 * and views.
 */
package com.norvolio.smarttools.ex

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.TransactionsActivity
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransactionsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    /**
     * Returns the activity rather than its view, so each test takes the decor view itself.
     */
    private fun open() = Robolectric.buildActivity(TransactionsActivity::class.java).setup().get()

    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun View.input(hint: String) = descendants().filterIsInstance<EditText>().first { it.hint == hint }

    @Test
    fun entryIsFoundEditedAndDeletedWithItsReceipt() {
        // A real file is written so the test can prove that deleting the entry also removes its
        // receipt.
        val receipt = File(app.filesDir, "receipt.jpg").apply { writeText("jpeg") }
        record(app, 4_000, category = ExCategory.COFFEE, note = "Flat white", photo = receipt.path)
        record(app, 90_000, category = ExCategory.RENT, note = "March rent")
        val activity = open()
        val root = activity.window.decorView

        // The lower-case query still matches "Flat white", and the rent row must then have no
        // shown text.
        root.input(app.getString(R.string.ex_txns_search_hint)).setText("flat")
        assertFalse(root.descendants().any { it is TextView && it.isShown && it.text.startsWith("March rent") })

        // Rows are tapped by their category label, which opens that entry's sheet.
        root.tap("Coffee")
        sheet().tap(app.getString(R.string.ex_txns_edit))
        // 45 becomes 4_500 minor units, replacing the earlier 4_000.
        sheet().input(app.getString(R.string.ex_add_amount_caption)).setText("45")
        sheet().tap(app.getString(R.string.ex_add_save))
        val edited = ExpenseStore.transactions(app).first { it.note == "Flat white" }
        assertEquals(4_500L, edited.amountMinor)

        root.tap("Coffee")
        sheet().tap(app.getString(R.string.ex_goals_delete))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog's buttons answer through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("March rent"), ExpenseStore.transactions(app).map { it.note })
        assertFalse(receipt.exists())
    }

    @Test
    fun kindChipKeepsOnlyThatKind() {
        record(app, 4_000, note = "Lunch")
        record(app, 500_000, kind = TxnKind.INCOME, note = "Salary")
        val root = open().window.decorView
        // With the income chip chosen, only shown TextViews count, so hidden rows do not break the
        // check.
        root.tap(app.getString(R.string.ex_kind_income))
        val notes = root.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
        assertTrue(notes.any { it.startsWith("Salary") })
        assertFalse(notes.any { it.startsWith("Lunch") })
    }

    @Test
    fun zeroAmountEditIsRefused() {
        record(app, 4_000, category = ExCategory.COFFEE)
        val root = open().window.decorView
        root.tap("Coffee")
        sheet().tap(app.getString(R.string.ex_txns_edit))
        // A zero amount brings up the enter-amount toast and leaves the stored 4_000 unchanged.
        sheet().input(app.getString(R.string.ex_add_amount_caption)).setText("0")
        sheet().tap(app.getString(R.string.ex_add_save))
        assertEquals(app.getString(R.string.ex_add_enter_amount), ShadowToast.getTextOfLatestToast())
        assertEquals(4_000L, ExpenseStore.transactions(app).single().amountMinor)
    }

    @Test
    fun missingReceiptFileIsReported() {
        // The photo path names a file that was never written, so asking to view it must report it
        // as missing.
        record(app, 4_000, category = ExCategory.COFFEE, photo = File(app.filesDir, "gone.jpg").path)
        val root = open().window.decorView
        root.tap("Coffee")
        sheet().tap(app.getString(R.string.ex_txns_view_receipt))
        assertEquals(app.getString(R.string.ex_txns_receipt_missing), ShadowToast.getTextOfLatestToast())
    }
}
