package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.functions.Function2

class SavingsGoalsMenuSheetAction : Function2<LinearLayout, BottomSheetDialog, Any?> {
    val list: List<*>
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(list: List<*>, savingsGoalsActivity: SavingsGoalsActivity) {
        this.list = list
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * The list is stored as given, without copying. It goes first, then the activity, then the
     * call-time layout and dialog.
     */
    override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog): Any? {
        return SavingsGoalsActivity.fillGoalMenu(this.list, this.savingsGoalsActivity, layout, dialog)
    }
}
