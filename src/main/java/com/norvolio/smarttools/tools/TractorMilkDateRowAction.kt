/*
 * When invoked, hands the captured activity and select row to TractorMilkActivity.dateRowClick and
 * returns its result.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ui.BaseToolActivity

class TractorMilkDateRowAction(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.dateRowClick(activity, row)
    }
}
