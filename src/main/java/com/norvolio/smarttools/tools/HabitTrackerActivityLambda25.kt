package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

/**
 * Both activity and habit are fixed references taken when this was built.
 */
class HabitTrackerActivityLambda25(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.renderDetailLambda38Lambda37(activity, habit, v)
    }
}
