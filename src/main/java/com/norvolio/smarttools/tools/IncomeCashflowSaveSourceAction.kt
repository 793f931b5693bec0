package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.IncomeSource
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Takes the name and amount fields, the source and the shared type, index and dirty holders. The
 * handler reads the holders when invoked, not when built.
 */
class IncomeCashflowSaveSourceAction(
    val nameField: SheetField,
    val activity: IncomeCashflowActivity,
    val source: IncomeSource,
    val selectedType: Ref.ObjectRef<*>,
    val amountField: SheetField,
    val originalIndex: Ref.IntRef,
    val dirty: Ref.BooleanRef,
    val dialog: BottomSheetDialog,
) : () -> Any? {
    override fun invoke() =
        activity
            .saveSource(
                nameField,
                source,
                selectedType,
                amountField,
                originalIndex,
                dirty,
                dialog,
            )
}
