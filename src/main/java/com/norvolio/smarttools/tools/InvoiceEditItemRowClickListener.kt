/*
 * Click handler fixed to one index; a click forwards the activity, that index and the view to
 * InvoiceEditActivity.itemRowClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditItemRowClickListener(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val index: Int
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.itemRowClick(activity, index, view)
}
