package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * The fields come first here, unlike the neighbouring classes; argument order must match the
 * target exactly.
 */
class TractorMilkHoursTypedAction(val field: BaseToolActivity.NumField, val otherField: BaseToolActivity.NumField, val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.hoursTyped(field, otherField, activity, row, view)
    }
}
