package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SourceType
import kotlin.jvm.internal.Ref

/**
 * Fixes newType at creation and passes it with the amount holder, dialog and box.
 */
class IncomeCashflowTypePickAction(
    val amountField: Ref.ObjectRef<*>,
    val newType: SourceType,
    val dialog: BottomSheetDialog,
    val box: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() = IncomeCashflowActivity.pickType(amountField, newType, dialog, box)
}
