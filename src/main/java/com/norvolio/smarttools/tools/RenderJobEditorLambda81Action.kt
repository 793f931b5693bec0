package com.norvolio.smarttools.tools

import android.widget.TextView

class RenderJobEditorLambda81Action(val activity: TractorMilkActivity, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        // Holds no state beyond the activity and view it was built with.
        return TractorMilkActivity.renderJobEditorLambda81(activity, view)
    }
}
