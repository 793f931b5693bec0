package com.norvolio.smarttools.tools

import android.view.View

/**
 * index is fixed at construction. If items move, the row must be rebuilt or index points
 * elsewhere.
 */
class InvoiceEditActivityLambda25(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val index: Int
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`itemRowView$lambda$90$lambda$89`(activity, index, view)
}
