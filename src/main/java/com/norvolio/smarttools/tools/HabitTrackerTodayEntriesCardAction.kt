package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

/**
 * day is captured per instance, so each callback targets one fixed day value.
 */
class HabitTrackerTodayEntriesCardAction(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit,
    @JvmField val day: Long
) : (LinearLayout) -> Any? {
    override fun invoke(card: LinearLayout): Any? {
        return HabitTrackerActivity.fillTodayEntries(activity, habit, day, card)
    }
}
