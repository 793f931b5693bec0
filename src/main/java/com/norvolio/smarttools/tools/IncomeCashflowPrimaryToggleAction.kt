package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * Forwards the shared primary flag and the primary row's redraw holder to a class-level handler.
 */
class IncomeCashflowPrimaryToggleAction(
    val primary: Ref.BooleanRef,
    val drawPrimary: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.togglePrimary(primary, drawPrimary)
}
