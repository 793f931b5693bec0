package com.norvolio.smarttools.tools

/**
 * Takes no arguments. The handler works only from the activity's state at invoke time.
 */
class InvoiceEditActivityLambda27(
    @JvmField val activity: InvoiceEditActivity
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.`buildTaxDiscountRow$lambda$140$lambda$139`(activity)
}
