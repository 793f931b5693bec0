package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal

/**
 * Calls renderDetailLambda95 with the activity and goal, returning its result.
 */
class SavingsGoalsActivityExternalSyntheticLambda8(val activity: SavingsGoalsActivity, val goal: Goal) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return SavingsGoalsActivity.renderDetailLambda95(this.activity, this.goal)
    }
}
