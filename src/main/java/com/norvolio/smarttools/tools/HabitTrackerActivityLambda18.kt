package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

/**
 * Receives the target LinearLayout at call time; the habit is fixed earlier.
 */
class HabitTrackerActivityLambda18(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : (LinearLayout) -> Any? {
    override fun invoke(p1: LinearLayout): Any? {
        return HabitTrackerActivity.renderDetailLambda29(activity, habit, p1)
    }
}
