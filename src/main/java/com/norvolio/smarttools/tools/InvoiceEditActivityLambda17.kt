package com.norvolio.smarttools.tools

import android.view.View

/**
 * Wraps the given onClick so that any no-argument action can act as a view listener.
 */
class InvoiceEditActivityLambda17(
    @JvmField val onClick: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`templateCard$lambda$188$lambda$187`(onClick, view)
}
