package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsEmptyAddClickListener : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * Forwards to emptyAddGoal, with the activity as the only captured state.
     */
    override fun onClick(view: View) {
        SavingsGoalsActivity.emptyAddGoal(this.savingsGoalsActivity, view)
    }
}
