package com.norvolio.smarttools.tools

class TractorMilkAddJobUnlockedAction(val activity: TractorMilkActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        // Returns whatever the activity function returns, without inspecting it.
        return TractorMilkActivity.openNewJob(activity)
    }
}
