package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.IncomeSource
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Takes the name and description fields, the source and the shared type, colour-index and
 * primary holders. The handler reads the holders when invoked, not when built.
 */
class IncomeCashflowSaveSourceAction(
    val nameField: SheetField,
    val activity: IncomeCashflowActivity,
    val source: IncomeSource,
    val selectedType: Ref.ObjectRef<*>,
    val descField: SheetField,
    val colorIndex: Ref.IntRef,
    val primary: Ref.BooleanRef,
    val dialog: BottomSheetDialog,
) : () -> Any? {
    override fun invoke() =
        activity
            .saveSource(
                nameField,
                source,
                selectedType,
                descField,
                colorIndex,
                primary,
                dialog,
            )
}
