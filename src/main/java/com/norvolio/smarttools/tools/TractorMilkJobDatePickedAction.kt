package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ui.BaseToolActivity

class TractorMilkJobDatePickedAction(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow) : Function1<Any?, Any?> {
    override fun invoke(millis: Any?): Any? {
        // Expects a boxed Long; an Int argument fails the cast rather than widening.
        return TractorMilkActivity.jobDatePicked(activity, row, millis as Long)
    }
}
