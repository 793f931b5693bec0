/*
 * Drives the add-expense screen's keypad and two-step flow. Keys build an amount, next moves on to
 * the details, and save stores one transaction and finishes the activity. The keypad chains
 * additions and subtractions, with or without a closing equals, and a scanned receipt photo can
 * fill in the amount, date and note. Each test taps buttons by their visible text, then checks
 * ExpenseStore or the shown total.
 */
package com.norvolio.smarttools.ex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.AddExpenseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AddExpenseActivityTest {

    private val activity by lazy { Robolectric.buildActivity(AddExpenseActivity::class.java).setup().get() }
    /**
     * Declared as a getter, so each access reads the current decor view.
     */
    private val root get() = activity.window.decorView

    @Before fun ledger() = freshLedger()

    private fun tap(text: String) = root.tap(text)

    @Test
    fun keyedAmountIsSavedAsAnExpense() {
        // Keys 1, 2 and 5 make 125, saved as 12,500 minor units; no category is chosen, and
        // Groceries is the one saved.
        listOf("1", "2", "5").forEach(::tap)
        tap(activity.getString(R.string.ex_add_next))
        tap(activity.getString(R.string.ex_add_save))

        val saved = ExpenseStore.transactions(activity).single()
        assertEquals(12500L, saved.amountMinor)
        assertEquals(TxnKind.EXPENSE, saved.kind)
        assertEquals(ExCategory.GROCERIES, saved.category)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun receiptIsReadAndItsTotalDateAndShopFillTheEntry() {
        // A nonzero amount is needed before next moves on to the details.
        tap("9"); tap(activity.getString(R.string.ex_add_next))
        tap(activity.getString(R.string.ex_add_receipt_add))
        val photo = File(activity.cacheDir, "receipt.png")
        // The test image is copied from the test resources into the cache and returned as the
        // picker's result.
        javaClass.getResourceAsStream("/ex/receipt.png")!!.use { it.copyTo(photo.outputStream()) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The text is read off the main thread; its result arrives through the main looper.
        val running = activity.getString(R.string.ex_add_scan_running)
        // Polls up to 300 times, about 30 seconds in all, and stops as soon as the running label
        // is gone.
        for (i in 0 until 300) {
            if (root.findText(running) == null) break
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
        }
        tap(activity.getString(R.string.ex_add_scan_apply))
        tap(activity.getString(R.string.ex_add_save))

        val saved = ExpenseStore.transactions(activity).single()
        // The scan supplies 8,550 minor units, the date, and the shop name as the note.
        assertEquals(8550L, saved.amountMinor)
        assertEquals(LocalDate.of(2024, 3, 14), saved.localDate)
        assertEquals("CORNER GROCER", saved.note)
        // The receipt photo is kept as a file that the saved transaction points to.
        assertTrue(File(saved.photoUri).isFile)
    }

    @Test
    fun sumOfTheKeypadChainIsTheAmount() {
        // 12 + 3 = shows 15 after the currency symbol.
        listOf("1", "2", "+", "3", "=").forEach(::tap)
        assertNotNull(root.findText("${Money.symbol("INR")} 15"))
    }

    @Test
    fun chainLeftWithoutEqualsIsSavedAsItsSum() {
        // The pending 12 + 3 is summed when next is tapped: 15 is saved as 1,500 minor units.
        listOf("1", "2", "+", "3").forEach(::tap)
        tap(activity.getString(R.string.ex_add_next))
        tap(activity.getString(R.string.ex_add_save))
        assertEquals(1500L, ExpenseStore.transactions(activity).single().amountMinor)
    }

    @Test
    fun negativeResultWithPaiseCarriesIntoTheNextSum() {
        // The key is the minus-sign character, not a hyphen. 1 − 3.5 = gives −2.5, then + 1 =
        // gives −1.5, shown with two decimals as -1.50.
        listOf("1", "−", "3", ".", "5", "=", "+", "1", "=").forEach(::tap)
        assertNotNull(root.findText("${Money.symbol("INR")} -1.50"))
    }

    @Test
    fun zeroAmountDoesNotMoveOn() {
        // With nothing keyed the amount is zero, so a toast appears and the next button stays on
        // screen.
        tap(activity.getString(R.string.ex_add_next))
        assertEquals(activity.getString(R.string.ex_add_enter_amount), ShadowToast.getTextOfLatestToast())
        assertNotNull(root.findText(activity.getString(R.string.ex_add_next)))
    }

    @Test
    fun transferToTheSameAccountIsRefused() {
        tap(activity.getString(R.string.ex_kind_transfer))
        tap("5"); tap(activity.getString(R.string.ex_add_next))
        // From is Cash; the last "Cash" chip is the destination's.
        root.descendants().filterIsInstance<TextView>().last { it.text.toString() == "Cash" }.performClick()
        tap(activity.getString(R.string.ex_add_save))
        assertEquals(activity.getString(R.string.ex_add_transfer_same), ShadowToast.getTextOfLatestToast())
        // The refused transfer leaves the store empty.
        assertTrue(ExpenseStore.isEmpty(activity))
    }
}
