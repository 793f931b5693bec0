package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Passes the bar, shared dirty flag and exit holder to a class-level handler.
 */
class IncomeCashflowDrawPrimaryAction(
    val bar: LinearLayout,
    val activity: IncomeCashflowActivity,
    val dirty: Ref.BooleanRef,
    val confirmExit: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.drawPrimaryRow(bar, activity, dirty, confirmExit)
}
