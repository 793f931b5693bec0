/*
 * A dialog button listener bound to one habit and one day. Each press forwards them, with the
 * dialog and the pressed button's code, to HabitTrackerActivity.clearDay.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.pd.Habit

class HabitTrackerClearDayConfirmListener : DialogInterface.OnClickListener {
    val activity: HabitTrackerActivity
    val habit: Habit
    val day: Long

    constructor(activity: HabitTrackerActivity, habit: Habit, day: Long) {
        this.activity = activity
        this.habit = habit
        this.day = day
    }

    /**
     * The button code goes on unchecked, so which button was pressed is told apart only inside
     * clearDay.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        HabitTrackerActivity.clearDay(this.activity, this.habit, this.day, dialog, which)
    }
}
