/*
 * Callback whose result is the String that InvoiceEditActivity.loadCurrency returns for the
 * activity.
 */
package com.norvolio.smarttools.tools

class InvoiceEditCurrencyAction(
    @JvmField val activity: InvoiceEditActivity
) : Function0<String> {
    override fun invoke() = InvoiceEditActivity.loadCurrency(activity)
}
