package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal
import kotlin.jvm.functions.Function0

class SavingsGoalsMenuContributeAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal

    constructor(savingsGoalsActivity: SavingsGoalsActivity, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
    }

    /**
     * Shares its captures with the other goalMenu handlers. Only the target, menuContribute,
     * tells them apart.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.menuContribute(this.savingsGoalsActivity, this.goal)
    }
}
