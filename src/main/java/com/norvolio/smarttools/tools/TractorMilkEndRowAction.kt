package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * field and otherField share a type; swapping them compiles silently, so keep this order.
 */
class TractorMilkEndRowAction(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val field: BaseToolActivity.NumField, val otherField: BaseToolActivity.NumField, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.endRowClick(activity, row, field, otherField, view)
    }
}
