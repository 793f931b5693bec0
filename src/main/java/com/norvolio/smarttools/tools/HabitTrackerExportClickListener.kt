/*
 * A click listener for one habit. Each click forwards the activity, that habit and the clicked
 * view to HabitTrackerActivity.exportHabit.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

class HabitTrackerExportClickListener(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.exportHabit(activity, habit, v)
    }
}
