package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * Forwards the shared dirty flag and exit holder to a class-level handler.
 */
class IncomeCashflowPrimaryToggleAction(
    val dirty: Ref.BooleanRef,
    val confirmExit: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.togglePrimary(dirty, confirmExit)
}
