package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Bill

/**
 * Each invocation passes the same captured activity and bill.
 */
class BillsRecurringDetailEditAction(val activity: BillsRecurringActivity, val bill: Bill) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.editFromDetail(activity, bill)
}
