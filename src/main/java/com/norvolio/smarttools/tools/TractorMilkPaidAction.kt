package com.norvolio.smarttools.tools

class TractorMilkPaidAction(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // Callers must pass an Int; the unchecked cast throws otherwise.
        return TractorMilkActivity.paidChosen(activity, index as Int)
    }
}
