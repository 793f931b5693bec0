package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal
import kotlin.jvm.functions.Function0

class SavingsGoalsMenuHoldAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal

    constructor(savingsGoalsActivity: SavingsGoalsActivity, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
    }

    /**
     * Each goalMenu entry has its own class, and this one routes to menuToggleHold for the
     * captured goal.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.menuToggleHold(this.savingsGoalsActivity, this.goal)
    }
}
