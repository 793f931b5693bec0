package com.norvolio.smarttools.tools

/**
 * Each invoke calls the handler again, so any caching is up to the caller.
 */
class InvoiceEditActivityLambda20(
    @JvmField val activity: InvoiceEditActivity
) : Function0<String> {
    override fun invoke() = InvoiceEditActivity.`currency_delegate$lambda$0`(activity)
}
