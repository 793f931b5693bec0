package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

/**
 * expanded is a snapshot taken when the listener was created, not live state.
 */
class HabitTrackerSectionClickListener(
    @JvmField val expanded: Boolean,
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val key: String
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.toggleSection(expanded, activity, key, v)
    }
}
