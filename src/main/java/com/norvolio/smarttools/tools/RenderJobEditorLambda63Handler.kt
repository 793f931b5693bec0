package com.norvolio.smarttools.tools

class RenderJobEditorLambda63Handler(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // A null or non-Int argument throws here, before the activity runs.
        return TractorMilkActivity.renderJobEditorLambda63(activity, p1 as Int)
    }
}
