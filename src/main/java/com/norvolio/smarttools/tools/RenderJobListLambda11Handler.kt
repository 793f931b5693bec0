package com.norvolio.smarttools.tools

import android.widget.LinearLayout

/**
 * value and otherValue share a type; swapping them compiles but changes the call.
 */
class RenderJobListLambda11Handler(val activity: TractorMilkActivity, val value: Long, val otherValue: Long) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return TractorMilkActivity.renderJobListLambda11(activity, value, otherValue, p1 as LinearLayout)
    }
}
