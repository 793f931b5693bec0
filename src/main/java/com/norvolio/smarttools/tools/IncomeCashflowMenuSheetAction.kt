/*
 * Sheet-filling callback: the source is fixed at construction, while the layout and dialog arrive
 * at invoke time and go to the activity.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.IncomeSource

class IncomeCashflowMenuSheetAction(
    val activity: IncomeCashflowActivity,
    val source: IncomeSource,
) : (LinearLayout, BottomSheetDialog) -> Any? {
    override fun invoke(
        layout: LinearLayout,
        dialog: BottomSheetDialog,
    ) = activity.fillSourceMenu(source, layout, dialog)
}
