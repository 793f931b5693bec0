/*
 * Runnable that passes the stored View to InvoiceEditActivity.keepFooterHeight each time it runs.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditFooterHeightAction(
    @JvmField val view: View
) : Runnable {
    override fun run() = InvoiceEditActivity.keepFooterHeight(view)
}
