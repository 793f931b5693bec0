package com.norvolio.smarttools.tools

import android.widget.LinearLayout

class RenderJobListLambda12Handler(val activity: TractorMilkActivity, val value: Long) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // The argument is cast, not checked; null or another type throws.
        return TractorMilkActivity.renderJobListLambda12(activity, value, p1 as LinearLayout)
    }
}
