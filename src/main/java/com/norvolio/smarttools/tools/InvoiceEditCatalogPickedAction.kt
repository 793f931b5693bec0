/*
 * Callback taking a possibly null CatalogItem and handing it, with two stored EditText fields and
 * the activity, to InvoiceEditActivity.catalogItemPicked.
 */
package com.norvolio.smarttools.tools

import android.widget.EditText
import com.norvolio.smarttools.inv.CatalogItem

class InvoiceEditCatalogPickedAction(
    @JvmField val textField: EditText,
    @JvmField val secondField: EditText,
    @JvmField val activity: InvoiceEditActivity
) : Function1<CatalogItem?, Unit> {
    override fun invoke(item: CatalogItem?) = InvoiceEditActivity.catalogItemPicked(textField, secondField, activity, item)
}
