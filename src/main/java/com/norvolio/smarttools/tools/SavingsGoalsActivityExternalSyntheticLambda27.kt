package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.functions.Function0

class SavingsGoalsActivityExternalSyntheticLambda27 : Function0<Any?> {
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
        return SavingsGoalsActivity.pickSort_lambda_55_lambda_54_lambda_52(this.savingsGoalsActivity, this.sortBy, this.bottomSheetDialog)
    }
}
