package com.norvolio.smarttools.tools

/**
 * Captures nothing, so one instance behaves like any other.
 */
class BillsRecurringRepeatChoicesAction : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.repeatChoices()
}
