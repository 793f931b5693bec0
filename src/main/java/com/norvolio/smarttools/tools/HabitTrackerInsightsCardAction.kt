package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

/**
 * Receives the target LinearLayout at call time; the habit is fixed earlier.
 */
class HabitTrackerInsightsCardAction(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : (LinearLayout) -> Any? {
    override fun invoke(card: LinearLayout): Any? {
        return HabitTrackerActivity.fillInsights(activity, habit, card)
    }
}
