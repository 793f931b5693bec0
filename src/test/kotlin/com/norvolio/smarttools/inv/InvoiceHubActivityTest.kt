/*
 * Checks the invoice hub: its usage line, the screen each entry starts, and the gates for the free
 * cap and the template editor. Invoices are seeded through storeInvoice before the activity opens.
 * Launches are read with shadowOf(activity).nextStartedActivity, which returns null when nothing
 * was started.
 */
package com.norvolio.smarttools.inv

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BusinessProfileActivity
import com.norvolio.smarttools.tools.EditTemplateActivity
import com.norvolio.smarttools.tools.InvoiceEditActivity
import com.norvolio.smarttools.tools.InvoiceHubActivity
import com.norvolio.smarttools.tools.ItemCatalogActivity
import com.norvolio.smarttools.tools.MyInvoicesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InvoiceHubActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun store() = freshInvoiceStore()

    private fun open() = Robolectric.buildActivity(InvoiceHubActivity::class.java).setup().get()

    @Test
    fun hubShowsUsageAndLinksToTheInvoiceTools() {
        storeInvoice(app, "Acme Ltd", 1_000)
        val activity = open()
        val root = activity.window.decorView
        // One stored invoice against the free limit of three fills the usage line as 1 of 3.
        assertTrue(root.shows(app.getString(R.string.inv_usage_free, 1, 3)))

        listOf(
            R.string.inv_new to InvoiceEditActivity::class.java,
            R.string.inv_my_invoices to MyInvoicesActivity::class.java,
            R.string.inv_business_info to BusinessProfileActivity::class.java,
            R.string.inv_item_catalog to ItemCatalogActivity::class.java,
        ).forEach { (label, screen) ->
            root.tap(app.getString(label))
            // nextStartedActivity takes each launch off the queue, so every check sees only the
            // activity just started.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun atTheFreeCapNewInvoiceAsksForTheUnlock() {
        // Three invoices reach the free limit used in the first test.
        repeat(3) { storeInvoice(app, "Customer $it", 1_000) }
        val activity = open()
        val root = activity.window.decorView
        assertTrue(root.shows(app.getString(R.string.inv_unlock_tap_hint, 3)))

        root.tap(app.getString(R.string.inv_new))
        assertTrue(sheet().shows(app.getString(R.string.inv_unlock_title)))
        // The unlock sheet replaces the launch, so no activity was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun templateEditorIsForPro() {
        val activity = open()
        activity.window.decorView.tap(app.getString(R.string.inv_edit_template))
        assertTrue(sheet().shows(app.getString(R.string.inv_gate_edit_template)))
        // Without Pro the template editor is gated by a sheet and never started.
        assertNull(shadowOf(activity).nextStartedActivity)

        Prefs.get(app).isPro = true
        // A fresh hub is opened once Pro is set, and its usage line switches to the Pro text.
        val pro = open()
        assertTrue(pro.window.decorView.shows(app.getString(R.string.inv_usage_pro)))
        pro.window.decorView.tap(app.getString(R.string.inv_edit_template))
        assertEquals(EditTemplateActivity::class.java.name, shadowOf(pro).nextStartedActivity.component!!.className)
    }
}
