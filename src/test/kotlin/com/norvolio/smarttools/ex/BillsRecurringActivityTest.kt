/*
 * Tests the bills and recurring screen through its UI and through BillsRecurringActivity.stateOf,
 * which turns a bill and a date into a due date and paid, days-left, overdue and finished values.
 * The UI tests open an editor sheet from the list, fill it in and save, then read back
 * ExpenseStore, ExpenseReminders and the texts on screen. Paying goes through a pay button and a
 * mark-paid sheet that records an expense. The photo tests answer the picker with a test image and
 * check the files ExPhotos holds, including after an editor closes unsaved and after a backup is
 * read back.
 */
package com.norvolio.smarttools.ex

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BillsRecurringActivity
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class BillsRecurringActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same pattern as the date in the paid status text; used to build the expected string.
     */
    private val dfmt = DateTimeFormatter.ofPattern("d MMM yyyy")

    @Before fun ledger() = freshLedger()

    private fun open() = Robolectric.buildActivity(BillsRecurringActivity::class.java).setup().get()

    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Takes a string resource id and matches the EditText whose hint is that string.
     */
    private fun View.input(hint: Int) = descendants().filterIsInstance<EditText>().first { it.hint == app.getString(hint) }

    /**
     * Runs everything queued on the main looper; used after dismissals and confirmations, before
     * the store is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the editor from the list and fills in a name and an amount. */
    private fun View.newBill(name: String, amount: String): View {
        tap(app.getString(R.string.ex_bills_add))
        // The editor is the latest dialog right after the add tap; it is returned so that the
        // caller decides what to change and when to save.
        return sheet().apply {
            input(R.string.ex_bills_name_hint).setText(name)
            input(R.string.ex_bills_amount_hint).setText(amount)
        }
    }

    @Test
    fun billIsAddedAndMarkingItPaidRecordsThePayment() {
        val root = open().window.decorView
        // 1200 becomes 120,000 minor units; with nothing else set, the bill repeats monthly from
        // today, so it shows as due today.
        root.newBill("Electricity", "1200").tap(app.getString(R.string.ex_add_save))
        val bill = ExpenseStore.bills(app).single()
        assertEquals("Electricity" to 120_000L, bill.name to bill.amountMinor)
        assertEquals(Repeat.MONTHLY to LocalDate.now().toEpochDay(), bill.repeat to bill.anchorDay)
        assertTrue(root.shows(app.getString(R.string.ex_bills_status_today)))

        root.tap(app.getString(R.string.ex_bills_pay))
        // Marking it paid records an expense named after the bill, in Bills and dated today, and
        // sets lastPaidDay to today's epoch day.
        sheet().tap(app.getString(R.string.ex_bills_mark_paid))

        val paid = ExpenseStore.transactions(app).single()
        assertEquals(listOf(TxnKind.EXPENSE, 120_000L, "Electricity", ExCategory.BILLS, LocalDate.now()),
            listOf(paid.kind, paid.amountMinor, paid.note, paid.category, paid.localDate))
        assertEquals(LocalDate.now().toEpochDay(), ExpenseStore.bills(app).single().lastPaidDay)
        assertTrue(root.shows(app.getString(R.string.ex_bills_status_paid, LocalDate.now().format(dfmt))))
    }

    @Test
    fun oneOffBillPaidTodayCountsAsPaidThisMonth() {
        // A one-off bill anchored on today, added straight to the store before the screen opens.
        ExpenseStore.addBill(app, Bill("w", "Water", 30_000, 1, false, ExCategory.BILLS, repeat = Repeat.NONE,
            anchorDay = LocalDate.now().toEpochDay()))
        val root = open().window.decorView
        root.tap(app.getString(R.string.ex_bills_pay))
        sheet().tap(app.getString(R.string.ex_bills_mark_paid))
        // The parent row of the paid-this-month label holds the month's paid total: 30,000 in the
        // ledger's currency.
        val row = root.findText(app.getString(R.string.ex_bills_paid_this_month))!!.parent as View
        assertTrue(row.shows(Money.format(30_000L, ExpenseStore.currency(app))))
    }

    @Test
    fun dueStateFollowsPaymentsAndTheRepeatEnd() {
        val today = LocalDate.of(2026, 3, 10)
        // Monthly rent anchored on 5 January 2026, checked on 10 March 2026.
        val rent = Bill("b", "Rent", 1_000, 5, false, ExCategory.RENT, anchorDay = LocalDate.of(2026, 1, 5).toEpochDay())
        val march = LocalDate.of(2026, 3, 5)
        val april = LocalDate.of(2026, 4, 5)

        val open = BillsRecurringActivity.stateOf(rent, today)
        // Unpaid, the bill is due on 5 March; 5 − 10 gives daysLeft −5, so it is overdue.
        assertEquals(listOf(march, false, -5L, true), listOf(open.due, open.paid, open.daysLeft, open.overdue))
        // Once March is paid the next due shows, still open.
        val next = BillsRecurringActivity.stateOf(rent.copy(lastPaidDay = march.toEpochDay()), today)
        assertEquals(april to false, next.due to next.paid)
        // A payment stored on April's due covers March as well.
        val ahead = BillsRecurringActivity.stateOf(rent.copy(lastPaidDay = april.toEpochDay()), today)
        assertEquals(april to true, ahead.due to ahead.paid)
        // Past its repeat end, a paid bill has ended; so has a paid one-off.
        val ended = rent.copy(repeatUntilDay = LocalDate.of(2026, 2, 20).toEpochDay(),
            lastPaidDay = LocalDate.of(2026, 2, 5).toEpochDay())
        // Repeats end on 20 February, and the last due before that, 5 February, is paid.
        assertTrue(BillsRecurringActivity.stateOf(ended, today).finished)
        // A one-off with lastPaidDay set, here to 1, is finished; the unpaid one-off on the next
        // line is not.
        assertTrue(BillsRecurringActivity.stateOf(rent.copy(repeat = Repeat.NONE, lastPaidDay = 1L), today).finished)
        assertFalse(BillsRecurringActivity.stateOf(rent.copy(repeat = Repeat.NONE), today).finished)
    }

    @Test
    fun editingSetsRepeatAndReminderAndDeletingRemovesTheBill() {
        val root = open().window.decorView
        root.newBill("Gym", "40").tap(app.getString(R.string.ex_add_save))
        // Saved with the defaults, Gym is due today and so appears among the bills due soon.
        assertEquals(listOf("Gym"), ExpenseReminders.billsDueSoon(app).map { it.name })

        root.tap("Gym")
        root.tap(app.getString(R.string.ex_bills_edit))
        // Kept in a variable because the reminder and repeat pickers opened from it become the
        // latest dialogs; taps on editor still reach the editor.
        val editor = sheet()
        // The reminder chip starts with the default lead days; item 0 of the list it opens turns
        // the reminder off, as the assertions below show.
        editor.tap(app.getString(R.string.ex_bills_remind_default, ExpenseReminders.leadDays(app)))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        editor.tap(app.getString(R.string.ex_bills_repeat_monthly))
        // The repeat choice opens its own sheet, so sheet() here returns that sheet, not the
        // editor.
        sheet().tap(app.getString(R.string.ex_bills_repeat_none))
        idle()
        editor.tap(app.getString(R.string.ex_add_save))

        val edited = ExpenseStore.bills(app).single()
        // With no reminder and no repeat, the bill drops out of billsDueSoon.
        assertEquals(ExpenseReminders.NO_REMINDER to Repeat.NONE, edited.reminderDays to edited.repeat)
        assertTrue(ExpenseReminders.billsDueSoon(app).isEmpty())
        assertTrue(root.shows(app.getString(R.string.ex_bills_remind_off)))

        // The delete button uses the ex_goals_delete string and asks for confirmation; idle runs
        // the queued work before the store is checked.
        root.tap(app.getString(R.string.ex_goals_delete))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ExpenseStore.bills(app).isEmpty())
        // With its one bill gone, the list shows the empty-state title.
        assertTrue(root.shows(app.getString(R.string.ex_bills_empty_title)))
    }

    @Test
    fun billNeedsANameAndAnAmount() {
        val root = open().window.decorView
        // With a blank name and amount, save checks the name first and the amount second, each
        // with its own toast, and stores nothing.
        val editor = root.newBill("", "")
        editor.tap(app.getString(R.string.ex_add_save))
        assertEquals(app.getString(R.string.ex_bills_need_name), ShadowToast.getTextOfLatestToast())
        editor.input(R.string.ex_bills_name_hint).setText("Water")
        editor.tap(app.getString(R.string.ex_add_save))
        assertEquals(app.getString(R.string.ex_bills_need_amount), ShadowToast.getTextOfLatestToast())
        assertTrue(ExpenseStore.bills(app).isEmpty())
    }

    @Test
    fun pickedCategoryNamesAnUnnamedBill() {
        val root = open().window.decorView
        val editor = root.newBill("", "25")
        // The category chip starts on Bills; picking Rent in its sheet also fills the empty name
        // with Rent's label.
        editor.tap(ExUi.categoryLabel(app, ExCategory.BILLS))
        sheet().tap(ExUi.categoryLabel(app, ExCategory.RENT))
        assertEquals(ExUi.categoryLabel(app, ExCategory.RENT), editor.input(R.string.ex_bills_name_hint).text.toString())
        editor.tap(app.getString(R.string.ex_add_save))
        assertEquals(ExCategory.RENT, ExpenseStore.bills(app).single().category)
    }

    /** Answers the photo picker with the test receipt image. */
    private fun BillsRecurringActivity.pickTestPhoto() {
        // Copies the test image into the cache and delivers it as the result of the activity last
        // started for a result, so the photo-add tap must come first.
        val photo = File(cacheDir, "bill.png")
        javaClass.getResourceAsStream("/ex/receipt.png")!!.use { it.copyTo(photo.outputStream()) }
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    @Test
    fun photoOfTheBillIsKeptAndShown() {
        val activity = open()
        val root = activity.window.decorView
        val editor = root.newBill("Phone", "15")
        editor.tap(app.getString(R.string.ex_bills_photo_add))
        activity.pickTestPhoto()
        // The editor shows the attached label before the bill is saved.
        assertTrue(editor.shows(app.getString(R.string.ex_bills_photo_attached)))
        editor.tap(app.getString(R.string.ex_add_save))
        idle()

        val saved = ExpenseStore.bills(app).single()
        assertTrue(File(saved.photoUri).isFile)
        root.tap("Phone")
        // Tapping the bill shows its photo as an ImageView with a drawable, placed directly in
        // activity.content.
        assertTrue(root.descendants().any { it is ImageView && it.drawable != null && it.parent == activity.content })
    }

    @Test
    fun photoOfAnEditorClosedUnsavedIsDropped() {
        val activity = open()
        activity.window.decorView.newBill("Phone", "15").tap(app.getString(R.string.ex_bills_photo_add))
        activity.pickTestPhoto()
        // Picking the photo already stores one file in ExPhotos, before any save.
        assertEquals(1, ExPhotos.count(app))
        // Closing the editor without saving removes that file once the main looper has run.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(0, ExPhotos.count(app))
        assertTrue(ExpenseStore.bills(app).isEmpty())
    }

    @Test
    fun billPhotoOutlivesARestoreOfTheLedger() {
        // Writes a photo file and stores a bill that points at it, then writes a backup of the
        // ledger and reads it back.
        val path = ExPhotos.writeBytes(app, "bill_1", byteArrayOf(1, 2, 3))!!
        ExpenseStore.addBill(app, Bill("b1", "Rent", 1_000, 5, false, ExCategory.RENT, photoUri = path))
        val backup = ByteArrayOutputStream().also { ExpenseBackup.write(app, it) }.toString()
        // txns >= 0 only checks that read returned; what matters is that the photo file is still
        // on disk afterwards.
        assertTrue(ExpenseBackup.read(app, backup).txns >= 0)
        assertTrue(File(path).isFile)
    }

    @Test
    fun recurringPaymentShowsInItsTabAndOnTheBillsStrip() {
        val root = open().window.decorView
        // A bill added while the Recurring tab is open is saved with kind RECURRING.
        root.tap(app.getString(R.string.ex_bills_tab_recurring))
        root.newBill("Music", "9").tap(app.getString(R.string.ex_add_save))
        assertEquals(BillKind.RECURRING, ExpenseStore.bills(app).single().kind)

        root.tap(app.getString(R.string.ex_bills_tab_bills))
        // The Bills tab shows a strip for recurring payments; tapping Music opens its detail with
        // a back label.
        assertTrue(root.shows(app.getString(R.string.ex_bills_recurring_strip)))
        root.tap("Music")
        assertTrue(root.shows("‹  " + app.getString(R.string.ex_bills_back)))
    }
}
