package com.norvolio.smarttools.tools

/**
 * Keeps the list reference it was built with rather than reading one at invoke time.
 */
class InvoiceEditActivityLambda18(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val list: List<*>
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.`onSaveClicked$lambda$164`(activity, list)
}
