package com.norvolio.smarttools.tools

class RenderJobEditorLambda64Handler(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // The cast accepts only a non-null String; anything else throws.
        return TractorMilkActivity.renderJobEditorLambda64(activity, p1 as String)
    }
}
