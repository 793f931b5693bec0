package com.norvolio.smarttools.tools

/**
 * Captures nothing; the handler takes no arguments, so any instance may be reused.
 */
class BillsRecurringNewBillFirstDueAction : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.newBillFirstDue()
}
