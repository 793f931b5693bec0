package com.norvolio.smarttools.tools

import android.view.View

/**
 * index is fixed at construction. If items move, the row must be rebuilt or index points
 * elsewhere.
 */
class InvoiceEditActivityLambda24(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val index: Int
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`itemRowView$lambda$80$lambda$79`(activity, index, view)
}
