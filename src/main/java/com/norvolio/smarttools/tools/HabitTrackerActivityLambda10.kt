package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

/**
 * Adapts a no-argument action to a click listener, also forwarding the view.
 */
class HabitTrackerActivityLambda10(
    @JvmField val action: Function0<Unit>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.roundButtonLambda181Lambda180(action, v)
    }
}
