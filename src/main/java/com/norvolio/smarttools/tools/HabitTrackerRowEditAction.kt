package com.norvolio.smarttools.tools

import com.norvolio.smarttools.pd.Habit

/**
 * Deferred action for one habit; nothing runs until invoke is called.
 */
class HabitTrackerRowEditAction(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : Function0<Unit> {
    override fun invoke() {
        HabitTrackerActivity.editFromRow(activity, habit)
    }
}
