package com.norvolio.smarttools.tools

import com.norvolio.smarttools.pd.Habit

class HabitTrackerPlusOneAction : () -> Any? {
    val activity: HabitTrackerActivity
    val habit: Habit

    constructor(activity: HabitTrackerActivity, habit: Habit) {
        this.activity = activity
        this.habit = habit
    }

    /**
     * Same captures as HabitTrackerMinusOneAction but a different target, addOneToday, so the two
     * are not interchangeable.
     */
    override fun invoke(): Any? {
        return HabitTrackerActivity.addOneToday(this.activity, this.habit)
    }
}
