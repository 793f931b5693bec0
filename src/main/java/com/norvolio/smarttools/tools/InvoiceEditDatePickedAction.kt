/*
 * Callback that receives a nullable Long selection and forwards it to
 * InvoiceEditActivity.datePicked.
 */
package com.norvolio.smarttools.tools

class InvoiceEditDatePickedAction(
    @JvmField val activity: InvoiceEditActivity
) : Function1<Long?, Unit> {
    override fun invoke(selection: Long?) = InvoiceEditActivity.datePicked(activity, selection)
}
