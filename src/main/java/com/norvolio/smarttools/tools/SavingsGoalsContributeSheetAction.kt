package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Goal
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.functions.Function2

class SavingsGoalsContributeSheetAction : Function2<LinearLayout, BottomSheetDialog, Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val sheetField: SheetField
    val str: String
    val goal: Goal

    constructor(savingsGoalsActivity: SavingsGoalsActivity, sheetField: SheetField, str: String, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.sheetField = sheetField
        this.str = str
        this.goal = goal
    }

    /**
     * The layout and dialog arrive at call time. sheetField, str and goal are fixed at
     * construction and go ahead of them, matching the parameter order of fillContributeSheet.
     */
    override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog): Any? {
        return SavingsGoalsActivity.fillContributeSheet(this.savingsGoalsActivity, this.sheetField, this.str, this.goal, layout, dialog)
    }
}
