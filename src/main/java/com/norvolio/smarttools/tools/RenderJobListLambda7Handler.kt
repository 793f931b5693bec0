package com.norvolio.smarttools.tools

class RenderJobListLambda7Handler(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Expects an Int; any other argument, including null, throws before forwarding.
        return TractorMilkActivity.renderJobListLambda7(activity, p1 as Int)
    }
}
