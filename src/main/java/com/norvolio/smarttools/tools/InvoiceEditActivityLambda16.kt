package com.norvolio.smarttools.tools

/**
 * selection may be null and is passed on unchanged to the handler.
 */
class InvoiceEditActivityLambda16(
    @JvmField val activity: InvoiceEditActivity
) : Function1<Long?, Unit> {
    override fun invoke(selection: Long?) = InvoiceEditActivity.`buildNumberDateRow$lambda$31$lambda$30`(activity, selection)
}
