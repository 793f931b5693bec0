package com.norvolio.smarttools.tools

import android.widget.LinearLayout

/**
 * value and otherValue are both Long; their order must match the target's.
 */
class RenderJobListLambda10Handler(val activity: TractorMilkActivity, val value: Long, val otherValue: Long) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return TractorMilkActivity.renderJobListLambda10(activity, value, otherValue, p1 as LinearLayout)
    }
}
