package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsSortChipClickListener : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * The clicked view is passed through, and the activity is the only captured state.
     */
    override fun onClick(view: View) {
        SavingsGoalsActivity.sortChipClick(this.savingsGoalsActivity, view)
    }
}
