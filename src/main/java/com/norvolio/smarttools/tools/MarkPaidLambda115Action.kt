package com.norvolio.smarttools.tools

/**
 * Captures nothing, so one instance behaves like any other.
 */
class MarkPaidLambda115Action : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.editBillLambda115()
}
