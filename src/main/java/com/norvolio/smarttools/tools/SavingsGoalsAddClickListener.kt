package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsAddClickListener : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * Has the same captures as the emptyAddGoal handler, and only the target
     * listAddGoal differs.
     */
    override fun onClick(view: View) {
        SavingsGoalsActivity.listAddGoal(this.savingsGoalsActivity, view)
    }
}
