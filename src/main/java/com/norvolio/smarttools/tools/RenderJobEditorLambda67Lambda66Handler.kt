package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ui.BaseToolActivity

class RenderJobEditorLambda67Lambda66Handler(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Expects a boxed Long; an Int argument fails the cast rather than widening.
        return TractorMilkActivity.renderJobEditorLambda67Lambda66(activity, row, p1 as Long)
    }
}
