package com.norvolio.smarttools.tools

class TractorMilkAddFirstJobUnlockedAction(val activity: TractorMilkActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        // The result is passed back untyped for the caller to use or ignore.
        return TractorMilkActivity.openFirstJob(activity)
    }
}
