package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

/**
 * Adapts a Function0 to a click listener; the view is forwarded as well.
 */
class HabitTrackerSmallStepClickListener(
    @JvmField val action: Function0<Unit>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.runSmallStep(action, v)
    }
}
