/*
 * Exercises the accounts screen through its UI: adding an account, transferring between accounts
 * after a review sheet, and renaming, making primary and deleting. Each action opens a dialog.
 * sheet() reads whichever dialog was shown last, so it is called again after every tap that opens
 * a new one. Results are checked both in ExpenseStore and in the texts the screen shows, with
 * amounts held in minor units and formatted as INR.
 */
package com.norvolio.smarttools.ex

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AccountsWalletsActivity
import com.norvolio.smarttools.tools.TransactionsActivity
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class AccountsWalletsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; the tests then expect Bank and Cash accounts and no transactions in
     * the store.
     */
    @Before fun ledger() = freshLedger()

    private fun open() = Robolectric.buildActivity(AccountsWalletsActivity::class.java).setup().get()

    /**
     * Decor view of the latest dialog; a dialog opened by a later tap takes its place, so callers
     * fetch it right after the tap that opened it.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Returns the first EditText whose hint equals the given text; first throws if none matches.
     */
    private fun View.input(hint: String) = descendants().filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * Amounts are minor units: 50_000 stands for the 500 typed into the form.
     */
    private fun inr(minor: Long) = Money.format(minor, "INR")

    /** The transfer tab's account picker labelled [label] ("From" or "To"). */
    private fun View.picker(label: String): View = (findText(label)!!.parent as ViewGroup).getChildAt(1)

    /** The account name a picker shows: the first text in it. */
    private fun View.picked(label: String) =
        picker(label).descendants().filterIsInstance<TextView>().first().text.toString()

    @Test
    fun accountIsAddedAndMoneyTransferredAfterReview() {
        val activity = open()
        val root = activity.window.decorView

        root.tap(app.getString(R.string.ex_acc_add))
        val form = sheet()
        form.tap(app.getString(R.string.exa_wallet))
        form.input(app.getString(R.string.ex_acc_name_hint)).setText("Pocket")
        // The opening balance field is found by its hint "0"; typing 500 stores 50_000 minor
        // units.
        form.input("0").setText("500")
        form.tap(app.getString(R.string.ex_acc_save))
        val pocket = ExpenseStore.accounts(app).single { it.name == "Pocket" }
        assertEquals(AccountKind.WALLET to 50_000L, pocket.kind to pocket.openingMinor)
        assertTrue(root.shows(inr(50_000)))

        root.tap(app.getString(R.string.ex_acc_tab_transfer))
        // The first pick fills From and the second fills To, as the transfer's accountId and
        // toAccountId below confirm.
        root.tap(app.getString(R.string.ex_acc_pick_hint))
        sheet().tap("Pocket")
        root.tap(app.getString(R.string.ex_acc_pick_hint))
        sheet().tap("Cash")
        // "50%" of what Pocket holds fills the amount.
        root.tap("50%")
        root.tap(app.getString(R.string.ex_acc_review))
        sheet().tap(app.getString(R.string.ex_acc_confirm))

        val transfer = ExpenseStore.transactions(app).single()
        // Half of Pocket's 50,000 is 25,000, moved from Pocket to the account whose id is cash.
        assertEquals(listOf(TxnKind.TRANSFER, 25_000L, pocket.id, "cash"),
            listOf(transfer.kind, transfer.amountMinor, transfer.accountId, transfer.toAccountId))
        // Back on the accounts tab: both balances moved, and the transfer leads the recent list.
        assertTrue(root.shows(inr(25_000)))
        assertTrue(root.shows("Pocket → Cash"))

        root.tap(app.getString(R.string.ex_acc_see_all))
        // See all starts TransactionsActivity; the shadow records the started intent instead of
        // launching it.
        assertEquals(TransactionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun transferNeedsTwoDifferentAccountsAndAnAmount() {
        val root = open().window.decorView
        root.tap(app.getString(R.string.ex_acc_tab_transfer))
        root.tap(app.getString(R.string.ex_acc_review))
        // With no accounts picked, the review is refused with a toast.
        assertEquals(app.getString(R.string.ex_acc_need_accounts), ShadowToast.getTextOfLatestToast())

        root.tap(app.getString(R.string.ex_acc_pick_hint))
        sheet().tap("Bank")
        root.tap(app.getString(R.string.ex_acc_pick_hint))
        // With Bank picked on both sides, the review gives the same-account toast.
        sheet().tap("Bank")
        root.tap(app.getString(R.string.ex_acc_review))
        assertEquals(app.getString(R.string.ex_acc_same_account), ShadowToast.getTextOfLatestToast())

        // The "To" picker, showing Bank as well, is tapped to choose Cash instead.
        root.picker(app.getString(R.string.ex_acc_to)).performClick()
        sheet().tap("Cash")
        // The first EditText on the tab takes the amount; "abc" is not a number, so the review
        // asks for an amount.
        root.descendants().filterIsInstance<EditText>().first().setText("abc")
        root.tap(app.getString(R.string.ex_acc_review))
        assertEquals(app.getString(R.string.ex_acc_need_amount), ShadowToast.getTextOfLatestToast())

        root.tap(app.getString(R.string.ex_acc_swap))
        // Swap exchanges the two pickers, so From becomes Cash and To becomes Bank.
        assertEquals(listOf("Cash", "Bank"),
            listOf(root.picked(app.getString(R.string.ex_acc_from)), root.picked(app.getString(R.string.ex_acc_to))))
        // None of the refused reviews recorded a transaction.
        assertTrue(ExpenseStore.transactions(app).isEmpty())
    }

    @Test
    fun accountIsRenamedMadePrimaryAndDeleted() {
        val root = open().window.decorView

        root.tap("Bank")
        sheet().tap(app.getString(R.string.ex_acc_rename))
        // A blank name is refused with a toast; sheet() then still finds the name field to refill.
        sheet().input(app.getString(R.string.ex_acc_name_hint)).setText("")
        sheet().tap(app.getString(R.string.ex_acc_save))
        assertEquals(app.getString(R.string.ex_acc_need_name), ShadowToast.getTextOfLatestToast())
        sheet().input(app.getString(R.string.ex_acc_name_hint)).setText("HDFC")
        sheet().tap(app.getString(R.string.ex_acc_save))

        root.tap("HDFC")
        sheet().tap(app.getString(R.string.ex_acc_make_primary))
        // sortedByDescending puts the primary account first, so the list reads HDFC then Cash
        // whatever order the store returns.
        assertEquals(listOf("HDFC" to true, "Cash" to false),
            ExpenseStore.accounts(app).map { it.name to it.primary }.sortedByDescending { it.second })
        assertTrue(root.shows(app.getString(R.string.ex_acc_primary)))

        // The manage sheet reaches the same actions through a list dialog.
        root.tap(app.getString(R.string.ex_acc_manage))
        sheet().tap("Cash")
        // The third item of the list dialog, confirmed with its positive button, removes Cash;
        // idle runs the work queued on the main looper before the store is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("HDFC"), ExpenseStore.accounts(app).map { it.name })
    }
}
