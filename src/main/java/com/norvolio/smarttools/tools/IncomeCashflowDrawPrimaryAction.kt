package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Passes the row, the shared primary flag and the row's own redraw holder to a class-level
 * handler.
 */
class IncomeCashflowDrawPrimaryAction(
    val row: LinearLayout,
    val activity: IncomeCashflowActivity,
    val primary: Ref.BooleanRef,
    val drawPrimary: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.drawPrimaryRow(row, activity, primary, drawPrimary)
}
