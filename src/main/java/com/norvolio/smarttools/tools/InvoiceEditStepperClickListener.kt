/*
 * Click handler that passes its stored callback and the view to InvoiceEditActivity.stepperClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditStepperClickListener(
    @JvmField val onClick: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.stepperClick(onClick, view)
}
