package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.functions.Function2

class SavingsGoalsSortSheetAction : Function2<LinearLayout, BottomSheetDialog, Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * Only the activity is captured. The layout and dialog come from the caller on each invoke and
     * are forwarded in that order.
     */
    override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog): Any? {
        return SavingsGoalsActivity.fillSortSheet(this.savingsGoalsActivity, layout, dialog)
    }
}
