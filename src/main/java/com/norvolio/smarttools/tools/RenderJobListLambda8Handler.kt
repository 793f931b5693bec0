package com.norvolio.smarttools.tools

import android.widget.LinearLayout

class RenderJobListLambda8Handler(val activity: TractorMilkActivity, val value: Long) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // value is fixed per instance; the argument must be a LinearLayout.
        return TractorMilkActivity.renderJobListLambda8(activity, value, p1 as LinearLayout)
    }
}
