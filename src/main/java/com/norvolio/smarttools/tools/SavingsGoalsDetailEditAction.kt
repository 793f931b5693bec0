package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal

/**
 * Calls detailEdit with the activity and goal, returning its result.
 */
class SavingsGoalsDetailEditAction(val activity: SavingsGoalsActivity, val goal: Goal) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return SavingsGoalsActivity.detailEdit(this.activity, this.goal)
    }
}
