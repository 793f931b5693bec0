package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.Goal

class SavingsGoalsConfirmDeleteListener : DialogInterface.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal

    constructor(savingsGoalsActivity: SavingsGoalsActivity, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
    }

    /**
     * which identifies the pressed button or item as DialogInterface reports it. It is forwarded
     * unchanged together with the captured goal.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        SavingsGoalsActivity.deleteConfirmed(this.savingsGoalsActivity, this.goal, dialogInterface, which)
    }
}
