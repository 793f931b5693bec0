package com.norvolio.smarttools.tools

class RenderJobListLambda18Lambda17Action(val activity: TractorMilkActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        // The result is passed back untyped for the caller to use or ignore.
        return TractorMilkActivity.renderJobListLambda18Lambda17(activity)
    }
}
