package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsActivityExternalSyntheticLambda15 : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * The clicked view is passed through, and the activity is the only captured state.
     */
    override fun onClick(view: View) {
        SavingsGoalsActivity.renderListHeader_lambda_47_lambda_46(this.savingsGoalsActivity, view)
    }
}
