package com.norvolio.smarttools.tools

import androidx.activity.OnBackPressedCallback

/**
 * The callback instance itself is forwarded, together with the captured activity.
 */
class HabitTrackerActivityLambda14(
    @JvmField val activity: HabitTrackerActivity
) : (OnBackPressedCallback) -> Any? {
    override fun invoke(p1: OnBackPressedCallback): Any? {
        return HabitTrackerActivity.buildContentLambda0(activity, p1)
    }
}
