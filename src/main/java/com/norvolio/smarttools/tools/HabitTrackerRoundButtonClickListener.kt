package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener

/**
 * Adapts a no-argument action to a click listener, also forwarding the view.
 */
class HabitTrackerRoundButtonClickListener(
    @JvmField val action: Function0<Unit>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.runRoundButton(action, v)
    }
}
