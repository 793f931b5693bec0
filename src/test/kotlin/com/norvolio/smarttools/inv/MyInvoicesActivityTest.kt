/*
 * Drives the invoice list screen through Robolectric: two invoices are stored a day apart, the
 * screen is built, and the test checks newest-first order and the newer total, then uses each
 * row's action sheet to open the preview, open the editor and delete. freshInvoiceStore runs
 * before each test, ahead of any storeInvoice call, and open() must come after the invoices are
 * stored so the list is filled at setup.
 */
package com.norvolio.smarttools.inv

import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.InvoiceEditActivity
import com.norvolio.smarttools.tools.InvoicePreviewActivity
import com.norvolio.smarttools.tools.MyInvoicesActivity
import android.content.DialogInterface
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class MyInvoicesActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun store() = freshInvoiceStore()

    private fun open() = Robolectric.buildActivity(MyInvoicesActivity::class.java).setup().get()

    @Test
    fun invoicesAreListedOpenedEditedAndDeleted() {
        // One day in milliseconds (24 × 60 × 60 × 1000); dating the older invoice a day back puts
        // it second in the newest-first list.
        val day = 86_400_000L
        val older = storeInvoice(app, "Acme Ltd", 1_000, dateMillis = System.currentTimeMillis() - day)
        val newer = storeInvoice(app, "Bolt Inc", 2_500)
        val activity = open()
        val root = activity.window.decorView

        // Newest first, each with its total.
        val names = root.descendants().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.startsWith("INV-") }
        assertEquals(listOf("${newer.number} · Bolt Inc", "${older.number} · Acme Ltd"), names)
        assertTrue(root.shows(Money.format(2_500, "INR")))

        root.tap("${newer.number} · Bolt Inc")
        sheet().tap(app.getString(R.string.inv_list_open))
        // nextStartedActivity takes the recorded intent off the queue, so the edit check below
        // reads the editor's intent and not this one.
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(InvoicePreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(newer.id, preview.getStringExtra(InvoicePreviewActivity.EXTRA_ID))

        root.tap("${newer.number} · Bolt Inc")
        sheet().tap(app.getString(R.string.inv_list_edit))
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(InvoiceEditActivity::class.java.name, edit.component!!.className)
        assertEquals(newer.id, edit.getStringExtra(InvoiceEditActivity.EXTRA_ID))

        root.tap("${older.number} · Acme Ltd")
        sheet().tap(app.getString(R.string.inv_list_delete))
        // Deleting asks for confirmation first; idle() then runs the pending main-thread work so
        // the store and the list are updated before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(newer.id), InvoiceStore.invoices(app).map { it.id })
        assertFalse(root.shows("${older.number} · Acme Ltd"))
    }
}
