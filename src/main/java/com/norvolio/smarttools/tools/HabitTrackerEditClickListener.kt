/*
 * A click listener for one habit. Each click forwards the activity, that habit and the clicked
 * view to HabitTrackerActivity.editHabit.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

class HabitTrackerEditClickListener(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.editHabit(activity, habit, v)
    }
}
