package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsActivityExternalSyntheticLambda29 : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * Has the same captures as the renderList_lambda_2 handler, and only the target
     * renderList_lambda_10 differs.
     */
    override fun onClick(view: View) {
        SavingsGoalsActivity.renderList_lambda_10(this.savingsGoalsActivity, view)
    }
}
