package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Sheet callback passing the shared type and redraw holders, layout and dialog to the activity.
 */
class IncomeCashflowTypeSheetAction(
    val activity: IncomeCashflowActivity,
    val type: Ref.ObjectRef<*>,
    val refresh: Ref.ObjectRef<*>,
) : (LinearLayout, BottomSheetDialog) -> Any? {
    override fun invoke(
        layout: LinearLayout,
        dialog: BottomSheetDialog,
    ) = activity.fillTypeSheet(type, refresh, layout, dialog)
}
