package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.IncomeSource
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Sheet callback capturing the name and amount fields, the shared type, index and dirty holders
 * and the source. The layout and dialog arrive only when it is invoked.
 */
class IncomeCashflowEditorSheetAction(
    val activity: IncomeCashflowActivity,
    val nameField: SheetField,
    val amountField: SheetField,
    val selectedType: Ref.ObjectRef<*>,
    val originalIndex: Ref.IntRef,
    val dirty: Ref.BooleanRef,
    val source: IncomeSource,
) : (LinearLayout, BottomSheetDialog) -> Any? {
    override fun invoke(
        layout: LinearLayout,
        dialog: BottomSheetDialog,
    ) =
        activity.fillEditorSheet(
            nameField,
            amountField,
            selectedType,
            originalIndex,
            dirty,
            source,
            layout,
            dialog,
        )
}
