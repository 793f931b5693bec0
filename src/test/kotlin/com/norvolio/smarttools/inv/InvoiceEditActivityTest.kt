/*
 * Exercises the invoice editor through its own screen and sheets. It covers new invoices, catalog
 * picks, validation toasts, line removal, the paid-template and free-cap gates, editing a stored
 * invoice and the date picker. Each test opens the activity fresh, with an id extra only when
 * editing. It drives the screen with tap, input and sheet, which read whichever dialog is in
 * front. Results are checked in InvoiceStore, in shown text, in toasts and in the next activity
 * Robolectric recorded as started.
 */
package com.norvolio.smarttools.inv

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.InvoiceEditActivity
import com.norvolio.smarttools.tools.InvoicePreviewActivity
import android.content.Intent
import android.view.View
import android.widget.GridView
import androidx.fragment.app.DialogFragment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InvoiceEditActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun store() = freshInvoiceStore()

    /**
     * Without an id the editor starts a new invoice; with one it loads that stored invoice.
     */
    private fun open(id: String? = null) = Robolectric.buildActivity(InvoiceEditActivity::class.java,
        Intent(app, InvoiceEditActivity::class.java).apply { if (id != null) putExtra(InvoiceEditActivity.EXTRA_ID, id) })
        .setup().get()

    /**
     * Amounts are kept in minor units, so 330_000 stands for 3,300.00.
     */
    private fun inr(minor: Long) = Money.format(minor, "INR")

    /** Adds a line through the item sheet: description, price, then "+" [more] times. */
    private fun addItem(activity: InvoiceEditActivity, description: String, price: String, more: Int = 0) {
        activity.window.decorView.tap(app.getString(R.string.inv_edit_add_item))
        // Once the add button has run, the item sheet is the latest dialog.
        val sheet = sheet()
        sheet.input(app.getString(R.string.inv_edit_item_desc)).setText(description)
        sheet.input(app.getString(R.string.inv_edit_item_price)).setText(price)
        // Each "+" adds one to the quantity, so more = 1 gives a quantity of 2, as the first
        // test's saved line shows.
        repeat(more) { sheet.tap("+") }
        sheet.tap(app.getString(R.string.inv_edit_item_save))
    }

    @Test
    fun invoiceIsWrittenSavedAndPreviewed() {
        val activity = open()
        val root = activity.window.decorView
        root.field(app.getString(R.string.inv_edit_customer_name)).setText("Acme Ltd")
        root.input(app.getString(R.string.inv_edit_customer_phone_hint)).setText("98765 43210")
        addItem(activity, "Logo design", "1500", more = 1)
        root.field(app.getString(R.string.inv_edit_tax)).setText("10")
        // One line of 1,500 × 2 = 3,000 plus 10% tax gives 3,300.00, which is 330_000 minor units.
        assertTrue(root.shows(inr(330_000)))

        root.tap(app.getString(R.string.inv_edit_save))

        val saved = InvoiceStore.invoices(app).single()
        assertEquals("INV-0001", saved.number)
        assertEquals("Acme Ltd", saved.customerName)
        // The typed number is stored behind the default dial code the screen shows, joined by a
        // space.
        assertEquals("+91 98765 43210", saved.customerPhone)
        assertEquals(listOf("Logo design" to 2.0), saved.items.map { it.description to it.qty })
        assertEquals(330_000, saved.totalMinor)
        // Saving opens the preview for the new invoice's id and closes the editor.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(InvoicePreviewActivity::class.java.name, started.component!!.className)
        assertEquals(saved.id, started.getStringExtra(InvoicePreviewActivity.EXTRA_ID))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun catalogPickFillsTheLine() {
        InvoiceStore.saveCatalogItems(app, listOf(CatalogItem("c1", "Hosting", 99_900)))
        open().window.decorView.tap(app.getString(R.string.inv_edit_add_item))
        val itemSheet = sheet()
        itemSheet.tap(app.getString(R.string.inv_edit_from_catalog))
        // The catalog picker opens over the item sheet, so sheet() now returns the picker, while
        // itemSheet still holds the item sheet for the checks below.
        sheet().tap("Hosting")

        assertEquals("Hosting", itemSheet.input(app.getString(R.string.inv_edit_item_desc)).text.toString())
        assertEquals("999.00", itemSheet.input(app.getString(R.string.inv_edit_item_price)).text.toString())
        itemSheet.tap("+")
        assertTrue(itemSheet.shows(app.getString(R.string.inv_edit_line_total, inr(199_800))))
    }

    @Test
    fun incompleteLinesAndEmptyInvoicesAreRefused() {
        val activity = open()
        activity.window.decorView.tap(app.getString(R.string.inv_edit_add_item))
        sheet().input(app.getString(R.string.inv_edit_item_price)).setText("20")
        // A price without a description is refused with a toast and the sheet stays open, so
        // Cancel can still be tapped.
        sheet().tap(app.getString(R.string.inv_edit_item_save))
        assertEquals(app.getString(R.string.inv_edit_need_desc), ShadowToast.getTextOfLatestToast())
        sheet().tap(app.getString(R.string.inv_edit_cancel))

        // An invoice with no lines is refused too, and nothing reaches the store.
        activity.window.decorView.tap(app.getString(R.string.inv_edit_save))
        assertEquals(app.getString(R.string.inv_edit_need_items), ShadowToast.getTextOfLatestToast())
        assertTrue(InvoiceStore.invoices(app).isEmpty())
    }

    @Test
    fun removingALineTakesItOffTheTotal() {
        val activity = open()
        addItem(activity, "Paper", "10")
        addItem(activity, "Ink", "25")
        val root = activity.window.decorView
        // The first remove button belongs to the first line, so 10.00 goes and 25.00, or 2_500,
        // remains as the total.
        root.descendants().first { it.contentDescription == app.getString(R.string.inv_edit_remove_item) }.performClick()

        assertFalse(root.shows("Paper"))
        assertTrue(root.shows("Ink"))
        assertTrue(root.shows(inr(2_500)))
    }

    @Test
    fun paidTemplateNeedsTheUnlock() {
        val activity = open()
        val root = activity.window.decorView
        root.tap(app.getString(R.string.inv_edit_change))
        // Without Pro the paid template is listed with a lock after two spaces. Tapping it opens
        // the reward sheet instead of selecting the template.
        sheet().tap(app.getString(R.string.inv_template_modern) + "  🔒")
        // No rewarded ad ever fills here: the sheet says so and the template stays as it was.
        sheet().tap(app.getString(R.string.pro_gate_invoice_templates_reward_watch))
        assertEquals(app.getString(R.string.pro_gate_invoice_templates_reward_ad_loading), ShadowToast.getTextOfLatestToast())
        sheet().tap(app.getString(R.string.pro_gate_invoice_templates_reward_later))
        // Dismissing with Later leaves the default simple template on screen.
        assertTrue(root.shows(app.getString(R.string.inv_template_simple)))

        Prefs.get(app).isPro = true
        root.tap(app.getString(R.string.inv_edit_change))
        // With Pro the same entry has no lock and is picked at once, and the saved invoice keeps
        // it.
        sheet().tap(app.getString(R.string.inv_template_modern))
        assertTrue(root.shows(app.getString(R.string.inv_template_modern)))
        addItem(activity, "Paper", "10")
        root.tap(app.getString(R.string.inv_edit_save))
        assertEquals(Template.MODERN, InvoiceStore.invoices(app).single().template)
    }

    @Test
    fun newInvoiceAtTheFreeCapWaitsForTheUnlock() {
        // Filling the store to FREE_MAX_INVOICES puts a new invoice at the cap before the editor
        // opens.
        repeat(InvoiceStore.FREE_MAX_INVOICES) { storeInvoice(app, "Customer $it", 1_000) }
        val activity = open()
        // The "Invoice" route reaches the editor without the hub: the unlock sheet meets it here.
        assertTrue(sheet().shows(app.getString(R.string.inv_unlock_title)))
        // Later closes the sheet but leaves the editor usable.
        sheet().tap(app.getString(R.string.inv_unlock_later))

        addItem(activity, "Paper", "10")
        activity.window.decorView.tap(app.getString(R.string.inv_edit_save))
        // Saving at the cap brings the unlock sheet back and adds nothing, so the count stays at
        // the cap.
        assertTrue(sheet().shows(app.getString(R.string.inv_unlock_title)))
        assertEquals(InvoiceStore.FREE_MAX_INVOICES, InvoiceStore.invoices(app).size)
    }

    @Test
    fun editingKeepsTheDocumentAndSplitsItsDialCode() {
        // The stored phone carries its dial code, which the editor splits into the dial-code chip
        // and the local number field.
        val stored = storeInvoice(app, "Gulf Traders", 5_000, phone = "+971 501234567")
        val activity = open(stored.id)
        val root = activity.window.decorView
        assertTrue(root.shows("🇦🇪 +971"))
        assertEquals("501234567", root.input(app.getString(R.string.inv_edit_customer_phone_hint)).text.toString())

        root.tap("🇦🇪 +971")
        // Picking another dial code keeps the local digits, so the saved phone becomes +44
        // followed by the same number.
        sheet().tap("🇬🇧  United Kingdom   +44")
        root.tap(app.getString(R.string.inv_edit_type_quotation))
        root.tap(app.getString(R.string.inv_edit_save))

        val saved = InvoiceStore.invoices(app).single()
        // Editing saves over the same id and number instead of adding an invoice.
        assertEquals(stored.id, saved.id)
        assertEquals(stored.number, saved.number)
        assertEquals("+44 501234567", saved.customerPhone)
        assertEquals(DocType.QUOTATION, saved.docType)
        // Editing uses no new number.
        assertEquals("INV-0002", InvoiceStore.nextInvoiceNumber(app))
    }

    @Test
    fun dateIsPickedInTheCalendar() {
        val activity = open()
        activity.window.decorView.tap(app.getString(R.string.inv_edit_date))
        // The picker is found by its fragment tag, and its calendar is read from the dialog's
        // window.
        val picker = activity.supportFragmentManager.findFragmentByTag("invoice_date") as DialogFragment
        val calendar = picker.dialog!!.window!!.decorView
        // The month on show is this one: its first day is chosen, as a tap on its cell would.
        val month = calendar.descendants().filterIsInstance<GridView>().first { grid ->
            grid.isShown && (0 until grid.adapter.count).any { grid.adapter.getItem(it) is Long }
        }
        // Day cells are the adapter items of type Long, so the first such position is the first
        // day of the month.
        val first = (0 until month.adapter.count).first { month.adapter.getItem(it) is Long }
        // getChildAt counts only visible children, so the adapter position is offset by
        // firstVisiblePosition.
        month.performItemClick(month.getChildAt(first - month.firstVisiblePosition), first, month.adapter.getItemId(first))
        calendar.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        idle()

        addItem(activity, "Paper", "10")
        activity.window.decorView.tap(app.getString(R.string.inv_edit_save))
        // The saved millis are read back as a date in the system zone, the same zone
        // LocalDate.now() uses for the expected date.
        val saved = Instant.ofEpochMilli(InvoiceStore.invoices(app).single().dateMillis).atZone(ZoneId.systemDefault()).toLocalDate()
        assertEquals(LocalDate.now().withDayOfMonth(1), saved)
    }
}
