package com.norvolio.smarttools.tools

/**
 * Takes no arguments. The handler works only from the activity's state at invoke time.
 */
class InvoiceEditActivityLambda26(
    @JvmField val activity: InvoiceEditActivity
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.`buildTaxDiscountRow$lambda$138$lambda$137`(activity)
}
