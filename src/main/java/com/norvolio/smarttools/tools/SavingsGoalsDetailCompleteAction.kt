package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal

/**
 * The goal comes first here, unlike the other handlers that take the activity first.
 */
class SavingsGoalsDetailCompleteAction(val goal: Goal, val activity: SavingsGoalsActivity) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return SavingsGoalsActivity.detailComplete(this.goal, this.activity)
    }
}
