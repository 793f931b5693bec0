package com.norvolio.smarttools.tools

/**
 * Only the activity is captured; no bill reaches this handler.
 */
class BillsRecurringCloseDetailAction(val activity: BillsRecurringActivity) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.closeDetail(activity)
}
