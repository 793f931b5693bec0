/*
 * A function object for back presses that hands the activity and the back callback to
 * HabitTrackerActivity.handleBack and returns its result.
 */
package com.norvolio.smarttools.tools

import androidx.activity.OnBackPressedCallback

class HabitTrackerBackAction(
    @JvmField val activity: HabitTrackerActivity
) : (OnBackPressedCallback) -> Any? {
    override fun invoke(callback: OnBackPressedCallback): Any? {
        return HabitTrackerActivity.handleBack(activity, callback)
    }
}
