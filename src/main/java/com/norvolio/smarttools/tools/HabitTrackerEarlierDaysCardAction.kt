/*
 * A function object that takes a card layout and calls HabitTrackerActivity.fillEarlierDays for
 * its one habit, returning that call's result.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.pd.Habit

class HabitTrackerEarlierDaysCardAction(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : (LinearLayout) -> Any? {
    override fun invoke(card: LinearLayout): Any? {
        return HabitTrackerActivity.fillEarlierDays(activity, habit, card)
    }
}
