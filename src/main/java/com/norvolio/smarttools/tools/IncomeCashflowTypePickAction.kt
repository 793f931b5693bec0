package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SourceType
import kotlin.jvm.internal.Ref

/**
 * Fixes newType at creation and passes it with the type holder, dialog and redraw holder.
 */
class IncomeCashflowTypePickAction(
    val type: Ref.ObjectRef<*>,
    val newType: SourceType,
    val dialog: BottomSheetDialog,
    val refresh: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.pickType(type, newType, dialog, refresh)
}
