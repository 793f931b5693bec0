package com.norvolio.smarttools.tools

import android.view.View

/**
 * Turns a no-argument onClose callback into a click listener. It keeps no other state.
 */
class InvoiceEditActivityLambda0(
    @JvmField val onClose: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`sheetCloseButton$lambda$135$lambda$134`(onClose, view)
}
