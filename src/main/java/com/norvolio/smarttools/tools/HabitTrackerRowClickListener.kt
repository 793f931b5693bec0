package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

/**
 * Click listener bound to the single habit captured at construction time.
 */
class HabitTrackerRowClickListener(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.openDetail(activity, habit, v)
    }
}
