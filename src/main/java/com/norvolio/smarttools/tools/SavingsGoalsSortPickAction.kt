package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.functions.Function0

class SavingsGoalsSortPickAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val sortBy: SavingsGoalsActivity.SortBy
    val bottomSheetDialog: BottomSheetDialog

    constructor(savingsGoalsActivity: SavingsGoalsActivity, sortBy: SavingsGoalsActivity.SortBy, bottomSheetDialog: BottomSheetDialog) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.sortBy = sortBy
        this.bottomSheetDialog = bottomSheetDialog
    }

    /**
     * The SortBy value is fixed per instance, so each sort option needs its own instance. The
     * dialog is passed along with it.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.sortPicked(this.savingsGoalsActivity, this.sortBy, this.bottomSheetDialog)
    }
}
