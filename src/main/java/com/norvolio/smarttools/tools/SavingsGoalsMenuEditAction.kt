package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal
import kotlin.jvm.functions.Function0

class SavingsGoalsMenuEditAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal

    constructor(savingsGoalsActivity: SavingsGoalsActivity, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
    }

    /**
     * Has the same captures as the neighbouring goalMenu handlers, but invoking it runs
     * menuEdit with this goal.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.menuEdit(this.savingsGoalsActivity, this.goal)
    }
}
