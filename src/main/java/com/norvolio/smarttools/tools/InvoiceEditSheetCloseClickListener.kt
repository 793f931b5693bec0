/*
 * Click handler that passes its stored callback and the view to
 * InvoiceEditActivity.sheetCloseClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditSheetCloseClickListener(
    @JvmField val onClose: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.sheetCloseClick(onClose, view)
}
