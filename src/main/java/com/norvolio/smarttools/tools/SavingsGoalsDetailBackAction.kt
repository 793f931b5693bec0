package com.norvolio.smarttools.tools

import kotlin.jvm.functions.Function0

class SavingsGoalsDetailBackAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(savingsGoalsActivity: SavingsGoalsActivity) {
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * Takes no arguments, and the activity is its only captured state.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.backToList(this.savingsGoalsActivity)
    }
}
