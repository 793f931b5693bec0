package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Bill

/**
 * Same captured bill on every call; nothing is kept between calls.
 */
class BillsRecurringDetailDeleteAction(val activity: BillsRecurringActivity, val bill: Bill) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.confirmDeleteFromDetail(activity, bill)
}
