/*
 * A click listener bound to one habit and one day. A click passes both, with the activity and the
 * view, to HabitTrackerActivity.askClearDay.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

class HabitTrackerClearDayClickListener(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit,
    @JvmField val day: Long
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.askClearDay(activity, habit, day, v)
    }
}
