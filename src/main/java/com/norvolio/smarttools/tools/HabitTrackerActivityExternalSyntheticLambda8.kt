package com.norvolio.smarttools.tools

import com.norvolio.smarttools.pd.Habit

class HabitTrackerActivityExternalSyntheticLambda8 : () -> Any? {
    val activity: HabitTrackerActivity
    val habit: Habit

    constructor(activity: HabitTrackerActivity, habit: Habit) {
        this.activity = activity
        this.habit = habit
    }

    /**
     * Same captures as Lambda7 yet calls quickAddLambda49, so choose the class by its target, not
     * its fields.
     */
    override fun invoke(): Any? {
        return HabitTrackerActivity.quickAddLambda49(this.activity, this.habit)
    }
}
