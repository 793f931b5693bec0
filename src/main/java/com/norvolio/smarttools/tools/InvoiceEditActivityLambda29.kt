package com.norvolio.smarttools.tools

import android.view.View

/**
 * Wraps the given onClick so that a segment button can use any no-argument action.
 */
class InvoiceEditActivityLambda29(
    @JvmField val onClick: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`segmentButton$lambda$22$lambda$21`(onClick, view)
}
