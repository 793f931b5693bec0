package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

/**
 * day is captured per instance, so each callback targets one fixed day value.
 */
class HabitTrackerActivityLambda20(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit,
    @JvmField val day: Long
) : (LinearLayout) -> Any? {
    override fun invoke(p1: LinearLayout): Any? {
        return HabitTrackerActivity.renderDetailLambda31(activity, habit, day, p1)
    }
}
