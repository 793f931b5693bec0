package com.norvolio.smarttools.tools

import com.norvolio.smarttools.pd.Habit

class HabitTrackerRemoveEntryAction : () -> Any? {
    val activity: HabitTrackerActivity
    val habit: Habit
    val time: Long

    constructor(activity: HabitTrackerActivity, habit: Habit, time: Long) {
        this.activity = activity
        this.habit = habit
        // time is fixed at construction, and each invoke passes that same value rather than a
        // fresh reading.
        this.time = time
    }

    override fun invoke(): Any? {
        return HabitTrackerActivity.removeEntry(this.activity, this.habit, this.time)
    }
}
