package com.norvolio.smarttools.tools

import android.view.View

/**
 * While posted and not yet run, this keeps a reference to view.
 */
class InvoiceEditActivityLambda30(
    @JvmField val view: View
) : Runnable {
    override fun run() = InvoiceEditActivity.`buildFixedFooter$lambda$160$lambda$159$lambda$158`(view)
}
