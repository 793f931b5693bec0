/*
 * A click listener fixed to one day key and to an expanded flag. Clicks forward both, with the
 * view, to HabitTrackerActivity.toggleDay.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

class HabitTrackerDateRowClickListener(
    @JvmField val expanded: Boolean,
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val key: String
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.toggleDay(expanded, activity, key, v)
    }
}
