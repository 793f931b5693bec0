package com.norvolio.smarttools.tools

class TractorMilkFilterAction(val activity: TractorMilkActivity) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // Expects an Int; any other argument, including null, throws before forwarding.
        return TractorMilkActivity.filterChanged(activity, index as Int)
    }
}
