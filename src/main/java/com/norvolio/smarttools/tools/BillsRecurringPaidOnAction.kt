package com.norvolio.smarttools.tools

/**
 * No captured values, so instances are interchangeable.
 */
class BillsRecurringPaidOnAction : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.paidOnDate()
}
