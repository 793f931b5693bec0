package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

/**
 * Layout callback for the captured habit; the container arrives only on invoke.
 */
class HabitTrackerActivityLambda19(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : (LinearLayout) -> Any? {
    override fun invoke(p1: LinearLayout): Any? {
        return HabitTrackerActivity.renderDetailLambda30(activity, habit, p1)
    }
}
