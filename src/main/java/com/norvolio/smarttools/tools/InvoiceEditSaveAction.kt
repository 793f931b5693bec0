/*
 * Callback with no arguments that passes the activity and the stored list to
 * InvoiceEditActivity.saveLines.
 */
package com.norvolio.smarttools.tools

class InvoiceEditSaveAction(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val list: List<*>
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.saveLines(activity, list)
}
