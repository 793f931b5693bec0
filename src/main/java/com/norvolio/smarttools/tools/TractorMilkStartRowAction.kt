package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * row and otherRow share a type, so swapping them compiles but passes them in the other order.
 */
class TractorMilkStartRowAction(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val otherRow: BaseToolActivity.SelectRow, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.startRowClick(activity, row, otherRow, view)
    }
}
