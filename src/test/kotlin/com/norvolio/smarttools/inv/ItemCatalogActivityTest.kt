/*
 * Checks the item catalog screen through its add/edit sheet: adding, repricing and deleting an
 * item, plus the two validation toasts. Each fill re-reads the latest sheet, types a name and
 * price, and taps Save. Results are checked in InvoiceStore and on screen.
 */
package com.norvolio.smarttools.inv

import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ItemCatalogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemCatalogActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun store() = freshInvoiceStore()

    private fun open() = Robolectric.buildActivity(ItemCatalogActivity::class.java).setup().get()

    private fun fill(name: String, price: String) {
        sheet().input(app.getString(R.string.inv_catalog_name_hint)).setText(name)
        sheet().input(app.getString(R.string.inv_catalog_price_hint)).setText(price)
        sheet().tap(app.getString(R.string.inv_catalog_save))
    }

    @Test
    fun itemsAreAddedRepricedAndDeleted() {
        val root = open().window.decorView
        root.tap(app.getString(R.string.inv_catalog_add))
        // A price of 999 is stored as 99_900 minor units.
        fill("Hosting", "999")
        assertTrue(root.shows(Money.format(99_900, "INR")))

        root.tap("Hosting")
        // Tapping the row reopens the sheet for that item, and 1,199.50 with a grouping comma
        // parses to 119_950.
        fill("Hosting", "1,199.50")
        // The list still holds a single item with the same id, so editing replaced the entry
        // instead of adding one.
        assertEquals(listOf(CatalogItem(InvoiceStore.catalogItems(app).single().id, "Hosting", 119_950)),
            InvoiceStore.catalogItems(app))

        root.tap("Hosting")
        sheet().tap(app.getString(R.string.inv_catalog_delete))
        assertTrue(InvoiceStore.catalogItems(app).isEmpty())
        assertTrue(root.shows(app.getString(R.string.inv_catalog_empty_title)))
    }

    @Test
    fun itemNeedsANameAndAPrice() {
        val root = open().window.decorView
        root.tap(app.getString(R.string.inv_catalog_add))
        // The refused sheet stays open, which is why the next fill can reuse it.
        fill("", "10")
        assertEquals(app.getString(R.string.inv_catalog_need_name), ShadowToast.getTextOfLatestToast())
        fill("Paper", "ten")
        // A price that is not a number gets the invoice editor's price message.
        assertEquals(app.getString(R.string.inv_edit_need_price), ShadowToast.getTextOfLatestToast())
        assertTrue(InvoiceStore.catalogItems(app).isEmpty())
        assertFalse(root.shows("Paper"))
    }
}
