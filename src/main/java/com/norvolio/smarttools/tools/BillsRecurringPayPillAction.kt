package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Bill

/**
 * Each call forwards the same captured activity and bill.
 */
class BillsRecurringPayPillAction(val activity: BillsRecurringActivity, val bill: Bill) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.payFromRow(activity, bill)
}
