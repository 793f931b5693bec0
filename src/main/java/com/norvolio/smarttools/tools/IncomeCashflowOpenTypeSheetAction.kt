package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * No-argument callback passing the shared name and amount holders to the activity.
 */
class IncomeCashflowOpenTypeSheetAction(
    val activity: IncomeCashflowActivity,
    val nameField: Ref.ObjectRef<*>,
    val amountField: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = activity.openTypeSheet(nameField, amountField)
}
