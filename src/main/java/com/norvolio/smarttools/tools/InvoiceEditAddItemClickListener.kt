/*
 * Click handler that passes its activity and the clicked view to InvoiceEditActivity.addItemClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditAddItemClickListener(
    @JvmField val activity: InvoiceEditActivity
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.addItemClick(activity, view)
}
