package com.norvolio.smarttools.tools

import android.view.View

class HabitTrackerActivityExternalSyntheticLambda6 : View.OnClickListener {
    val activity: HabitTrackerActivity

    constructor(activity: HabitTrackerActivity) {
        this.activity = activity
    }

    /**
     * Forwards the clicked view so the target receives the view that fired.
     */
    override fun onClick(view: View) {
        HabitTrackerActivity.renderListLambda11(this.activity, view)
    }
}
