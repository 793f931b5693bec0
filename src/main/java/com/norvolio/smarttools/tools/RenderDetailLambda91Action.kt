package com.norvolio.smarttools.tools

/**
 * Only the activity is captured; no bill reaches this handler.
 */
class RenderDetailLambda91Action(val activity: BillsRecurringActivity) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.renderDetailLambda91(activity)
}
