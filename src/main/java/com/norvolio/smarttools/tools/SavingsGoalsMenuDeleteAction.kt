package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal
import kotlin.jvm.functions.Function0

class SavingsGoalsMenuDeleteAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal

    constructor(savingsGoalsActivity: SavingsGoalsActivity, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
    }

    /**
     * Routes to menuDelete. The goal is bound once at construction and reused on every
     * call.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.menuDelete(this.savingsGoalsActivity, this.goal)
    }
}
