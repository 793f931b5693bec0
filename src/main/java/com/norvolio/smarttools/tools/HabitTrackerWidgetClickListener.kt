package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

/**
 * The view argument is nullable and is forwarded without any check.
 */
class HabitTrackerWidgetClickListener(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.addWidget(activity, habit, v)
    }
}
