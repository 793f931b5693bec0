package com.norvolio.smarttools.tools

import android.widget.TextView

class TractorMilkAcreRateTypedAction(val activity: TractorMilkActivity, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        // Reuses the TextView captured at construction on every call.
        return TractorMilkActivity.acreRateTyped(activity, view)
    }
}
