package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.IncomeSource
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Sheet callback capturing the name and description fields, the shared type, colour-index and
 * primary holders and the source. The layout and dialog arrive only when it is invoked.
 */
class IncomeCashflowEditorSheetAction(
    val activity: IncomeCashflowActivity,
    val nameField: SheetField,
    val descField: SheetField,
    val selectedType: Ref.ObjectRef<*>,
    val colorIndex: Ref.IntRef,
    val primary: Ref.BooleanRef,
    val source: IncomeSource,
) : (LinearLayout, BottomSheetDialog) -> Any? {
    override fun invoke(
        layout: LinearLayout,
        dialog: BottomSheetDialog,
    ) =
        activity.fillEditorSheet(
            nameField,
            descField,
            selectedType,
            colorIndex,
            primary,
            source,
            layout,
            dialog,
        )
}
