package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsActivityExternalSyntheticLambda28 : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * Forwards to renderList_lambda_2, with the activity as the only captured state.
     */
    override fun onClick(view: View) {
        SavingsGoalsActivity.renderList_lambda_2(this.savingsGoalsActivity, view)
    }
}
