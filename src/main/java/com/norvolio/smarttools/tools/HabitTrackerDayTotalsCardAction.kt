/*
 * A function object that takes a card layout and calls HabitTrackerActivity.fillDayTotals for its
 * fixed habit and day, returning that call's result.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

class HabitTrackerDayTotalsCardAction(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit,
    @JvmField val day: Long
) : (LinearLayout) -> Any? {
    override fun invoke(card: LinearLayout): Any? {
        return HabitTrackerActivity.fillDayTotals(activity, habit, day, card)
    }
}
