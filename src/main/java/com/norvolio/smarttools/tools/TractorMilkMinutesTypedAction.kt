package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * Field-first order mirrors the target; swapping same-typed field and otherField would still
 * compile.
 */
class TractorMilkMinutesTypedAction(val field: BaseToolActivity.NumField, val otherField: BaseToolActivity.NumField, val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.minutesTyped(field, otherField, activity, row, view)
    }
}
