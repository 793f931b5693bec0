/*
 * Callback with no arguments that calls InvoiceEditActivity.discountChanged on the stored
 * activity.
 */
package com.norvolio.smarttools.tools

class InvoiceEditDiscountChangeAction(
    @JvmField val activity: InvoiceEditActivity
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.discountChanged(activity)
}
