package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * Forwards the shared dirty flag and exit holder to a class-level handler.
 */
class IncomeCashflowActivityLambda10(
    val dirty: Ref.BooleanRef,
    val confirmExit: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.editSourceLambda148(dirty, confirmExit)
}
