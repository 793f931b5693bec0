package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * No-argument callback passing the shared type and redraw holders to the activity.
 */
class IncomeCashflowOpenTypeSheetAction(
    val activity: IncomeCashflowActivity,
    val type: Ref.ObjectRef<*>,
    val refresh: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = activity.openTypeSheet(type, refresh)
}
