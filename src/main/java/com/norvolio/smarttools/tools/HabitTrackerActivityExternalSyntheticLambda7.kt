package com.norvolio.smarttools.tools

import com.norvolio.smarttools.pd.Habit

class HabitTrackerActivityExternalSyntheticLambda7 : () -> Any? {
    val activity: HabitTrackerActivity
    val habit: Habit

    constructor(activity: HabitTrackerActivity, habit: Habit) {
        this.activity = activity
        this.habit = habit
    }

    /**
     * Same captures as Lambda8 but a different target, quickAddLambda48, so the two are not
     * interchangeable.
     */
    override fun invoke(): Any? {
        return HabitTrackerActivity.quickAddLambda48(this.activity, this.habit)
    }
}
