/*
 * Click handler that binds a pick callback, one CatalogItem and a dialog; a click passes those
 * three and the view to InvoiceEditActivity.catalogRowClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.inv.CatalogItem

class InvoiceEditCatalogRowClickListener(
    @JvmField val onPick: Function1<CatalogItem?, Unit>,
    @JvmField val item: CatalogItem,
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.catalogRowClick(onPick, item, dialog, view)
}
