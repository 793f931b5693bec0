package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

/**
 * expanded is a snapshot taken when the listener was created, not live state.
 */
class HabitTrackerActivityLambda15(
    @JvmField val expanded: Boolean,
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val key: String
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.expandRowLambda52Lambda51(expanded, activity, key, v)
    }
}
