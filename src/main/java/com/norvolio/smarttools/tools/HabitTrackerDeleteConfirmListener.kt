/*
 * A dialog button listener for one habit. Each press forwards the activity, the habit, the dialog
 * and the button code unchecked to HabitTrackerActivity.deleteHabit.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import com.norvolio.smarttools.pd.Habit

class HabitTrackerDeleteConfirmListener(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val habit: Habit
) : OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        HabitTrackerActivity.deleteHabit(activity, habit, di, which)
    }
}
