package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.pd.Habit

/**
 * Each instance is bound to a single habit and day pair chosen at creation.
 */
class HabitTrackerActivityLambda29(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit,
    @JvmField val day: Long
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.clearDayButtonLambda82Lambda81(activity, habit, day, v)
    }
}
