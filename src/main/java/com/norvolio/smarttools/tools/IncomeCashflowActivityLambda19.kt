package com.norvolio.smarttools.tools

/**
 * Int callback forwarding its value unchanged to the activity.
 */
class IncomeCashflowActivityLambda19(
    val activity: IncomeCashflowActivity,
) : (Int) -> Any? {
    override fun invoke(value: Int) = activity.renderLambda0(value)
}
