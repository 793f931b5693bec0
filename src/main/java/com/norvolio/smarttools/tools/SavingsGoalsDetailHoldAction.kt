package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal
import kotlin.jvm.functions.Function0

class SavingsGoalsDetailHoldAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val goal: Goal

    /**
     * Captures the goal reference once and passes the same reference to detailToggleHold on
     * every call.
     */
    constructor(savingsGoalsActivity: SavingsGoalsActivity, goal: Goal) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.goal = goal
    }

    override fun invoke(): Any? {
        return SavingsGoalsActivity.detailToggleHold(this.savingsGoalsActivity, this.goal)
    }
}
