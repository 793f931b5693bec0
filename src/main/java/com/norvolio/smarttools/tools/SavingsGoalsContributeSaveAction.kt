package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Goal
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.functions.Function0

class SavingsGoalsContributeSaveAction : Function0<Any?> {
    val sheetField: SheetField
    val str: String
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal
    val bottomSheetDialog: BottomSheetDialog

    constructor(sheetField: SheetField, str: String, savingsGoalsActivity: SavingsGoalsActivity, goal: Goal, bottomSheetDialog: BottomSheetDialog) {
        this.sheetField = sheetField
        this.str = str
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
        this.bottomSheetDialog = bottomSheetDialog
    }

    /**
     * Unlike the layout-and-dialog form, this captures the dialog itself, so it runs without
     * arguments. sheetField, str, goal and the dialog are all fixed at construction.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.saveContribution(this.sheetField, this.str, this.savingsGoalsActivity, this.goal, this.bottomSheetDialog)
    }
}
