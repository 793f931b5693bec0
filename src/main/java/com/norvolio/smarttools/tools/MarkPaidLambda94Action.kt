package com.norvolio.smarttools.tools

/**
 * No captured values, so instances are interchangeable.
 */
class MarkPaidLambda94Action : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.markPaidLambda94()
}
