package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

/**
 * Layout callback; the caller supplies the LinearLayout on each invoke.
 */
class HabitTrackerActivityLambda23(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : (LinearLayout) -> Any? {
    override fun invoke(p1: LinearLayout): Any? {
        return HabitTrackerActivity.renderDetailLambda33(activity, habit, p1)
    }
}
