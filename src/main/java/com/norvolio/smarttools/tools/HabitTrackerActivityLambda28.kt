package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

/**
 * Adapts a Function0 to a click listener; the view is forwarded as well.
 */
class HabitTrackerActivityLambda28(
    @JvmField val action: Function0<Unit>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.smallStepLambda184Lambda183(action, v)
    }
}
