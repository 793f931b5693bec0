package com.norvolio.smarttools.tools

import com.norvolio.smarttools.pd.Habit

class HabitTrackerMinusOneAction : () -> Any? {
    val activity: HabitTrackerActivity
    val habit: Habit

    constructor(activity: HabitTrackerActivity, habit: Habit) {
        this.activity = activity
        this.habit = habit
    }

    /**
     * Same captures as HabitTrackerPlusOneAction yet calls removeOneToday, so choose the class by
     * its target, not its fields.
     */
    override fun invoke(): Any? {
        return HabitTrackerActivity.removeOneToday(this.activity, this.habit)
    }
}
