/*
 * Forwards the captured activity and text view to TractorMilkActivity.hourRateTyped when invoked,
 * returning its result.
 */
package com.norvolio.smarttools.tools

import android.widget.TextView

class TractorMilkHourRateTypedAction(val activity: TractorMilkActivity, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.hourRateTyped(activity, view)
    }
}
