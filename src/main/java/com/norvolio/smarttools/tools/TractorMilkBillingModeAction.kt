package com.norvolio.smarttools.tools

class TractorMilkBillingModeAction(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // A null or non-Int argument throws here, before the activity runs.
        return TractorMilkActivity.billingModeChosen(activity, index as Int)
    }
}
