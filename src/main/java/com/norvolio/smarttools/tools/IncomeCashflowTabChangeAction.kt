/*
 * Passes each tab index it receives straight to the activity's selectTab.
 */
package com.norvolio.smarttools.tools

class IncomeCashflowTabChangeAction(
    val activity: IncomeCashflowActivity,
) : (Int) -> Any? {
    override fun invoke(value: Int) = activity.selectTab(value)
}
