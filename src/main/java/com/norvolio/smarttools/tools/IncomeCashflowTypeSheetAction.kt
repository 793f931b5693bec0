package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Sheet callback passing the shared name and amount holders, layout and dialog to the activity.
 */
class IncomeCashflowTypeSheetAction(
    val activity: IncomeCashflowActivity,
    val nameField: Ref.ObjectRef<*>,
    val amountField: Ref.ObjectRef<*>,
) : (LinearLayout, BottomSheetDialog) -> Any? {
    override fun invoke(
        layout: LinearLayout,
        dialog: BottomSheetDialog,
    ) = activity.fillTypeSheet(nameField, amountField, layout, dialog)
}
