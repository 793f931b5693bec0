package com.norvolio.smarttools.tools

class RenderJobEditorLambda68Handler(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Callers must pass an Int; the unchecked cast throws otherwise.
        return TractorMilkActivity.renderJobEditorLambda68(activity, p1 as Int)
    }
}
