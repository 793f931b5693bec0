package com.norvolio.smarttools.tools

import android.view.View

/**
 * Captures only the activity, so the handler works from its state at click time.
 */
class InvoiceEditActivityLambda15(
    @JvmField val activity: InvoiceEditActivity
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`customerPhoneRow$lambda$39$lambda$38`(activity, view)
}
