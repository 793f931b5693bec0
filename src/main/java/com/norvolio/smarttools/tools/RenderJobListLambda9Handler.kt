package com.norvolio.smarttools.tools

import android.widget.LinearLayout

class RenderJobListLambda9Handler(val activity: TractorMilkActivity, val value: Long) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Passing any view other than a LinearLayout throws before forwarding.
        return TractorMilkActivity.renderJobListLambda9(activity, value, p1 as LinearLayout)
    }
}
