/*
 * Forwards the captured activity and text view to TractorMilkActivity.acresTyped when invoked,
 * returning its result.
 */
package com.norvolio.smarttools.tools

import android.widget.TextView

class TractorMilkAcresTypedAction(val activity: TractorMilkActivity, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.acresTyped(activity, view)
    }
}
