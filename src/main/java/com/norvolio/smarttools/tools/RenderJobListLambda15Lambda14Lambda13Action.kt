package com.norvolio.smarttools.tools

class RenderJobListLambda15Lambda14Lambda13Action(val activity: TractorMilkActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        // Returns whatever the activity function returns, without inspecting it.
        return TractorMilkActivity.renderJobListLambda15Lambda14Lambda13(activity)
    }
}
