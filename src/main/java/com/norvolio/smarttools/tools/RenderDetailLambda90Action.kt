package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Bill

/**
 * Same captured bill on every call; nothing is kept between calls.
 */
class RenderDetailLambda90Action(val activity: BillsRecurringActivity, val bill: Bill) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.renderDetailLambda90(activity, bill)
}
