package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Passes the bar, shared dirty flag and exit holder to a class-level handler.
 */
class IncomeCashflowActivityLambda3(
    val bar: LinearLayout,
    val activity: IncomeCashflowActivity,
    val dirty: Ref.BooleanRef,
    val confirmExit: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.editSourceLambda149(bar, activity, dirty, confirmExit)
}
