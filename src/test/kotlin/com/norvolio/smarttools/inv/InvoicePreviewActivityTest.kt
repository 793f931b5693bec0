/*
 * Checks the invoice preview. Opening it writes the invoice's PDF to the cache, and Share sends
 * that file through a chooser. The chat button targets the customer's chat or reports that the app
 * is missing, and without an id the screen closes. The PDF is checked as raw text, and the shared
 * URI by its authority and type.
 */
package com.norvolio.smarttools.inv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.tools.InvoicePreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InvoicePreviewActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        freshInvoiceStore()
        // File provider folder state is cleared alongside the store.
        forgetFileProviderFolders()
    }

    private fun open(id: String?) = Robolectric.buildActivity(InvoicePreviewActivity::class.java,
        Intent(app, InvoicePreviewActivity::class.java).apply { if (id != null) putExtra(InvoicePreviewActivity.EXTRA_ID, id) })
        .setup().get()

    @Test
    fun savedInvoiceIsSharedAsAPdf() {
        InvoiceStore.saveProfile(app, BusinessProfile("Bright Studio", "", "", ""))
        // Three units at 49_950 minor units make a line of 3 × 499.50 = 1,498.50.
        val invoice = storeInvoice(app, "Acme Ltd", 49_950, qty = 3.0)
        val activity = open(invoice.id)

        // The file is named after the invoice number and exists right after opening. ISO-8859-1
        // maps every byte to one char, so the text search works across binary bytes.
        val pdf = File(app.cacheDir, "shared/INV-0001.pdf").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The row keeps its cents, as the subtotal does: 3 × 499.50, not 3 × 500.
        assertTrue(pdf.contains("499.50) Tj"))
        assertTrue(pdf.contains("Acme Ltd"))
        assertTrue(pdf.contains("Bright Studio"))

        activity.window.decorView.tap(app.getString(R.string.inv_preview_share))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.norvolio.smarttools.fileprovider", stream.authority)
        assertEquals("application/pdf", app.contentResolver.getType(stream))
    }

    @Test
    fun whatsAppGetsTheCustomersChatOrSaysItIsMissing() {
        val invoice = storeInvoice(app, "Acme Ltd", 1_000, phone = "+91 98765 43210")
        // Makes any start of an activity that nothing resolves fail, so the missing-app path is
        // taken.
        shadowOf(app).checkActivities(true)
        val activity = open(invoice.id)
        activity.window.decorView.tap(app.getString(R.string.inv_send_whatsapp))
        assertEquals(app.getString(R.string.inv_whatsapp_not_installed), ShadowToast.getTextOfLatestToast())

        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsApp,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf") })
        activity.window.decorView.tap(app.getString(R.string.inv_send_whatsapp))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        // The jid is the phone's digits without the plus or spaces, with the country code and
        // number run together before the suffix.
        assertEquals("919876543210@s.whatsapp.net", sent.getStringExtra("jid"))
    }

    @Test
    fun withoutAnInvoiceThePreviewCloses() {
        // With no id there is no invoice to show, and the activity finishes during setup.
        assertTrue(open(null).isFinishing)
    }
}
