/*
 * Forwards each click to HabitTrackerActivity.openAddSheet, passing the activity given at
 * construction and the clicked view.
 */
package com.norvolio.smarttools.tools

import android.view.View

class HabitTrackerAddClickListener : View.OnClickListener {
    val activity: HabitTrackerActivity

    constructor(activity: HabitTrackerActivity) {
        this.activity = activity
    }

    override fun onClick(view: View) {
        HabitTrackerActivity.openAddSheet(this.activity, view)
    }
}
