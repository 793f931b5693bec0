package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Bill

/**
 * The same bill and state are passed on every click.
 */
class BillRowLambda66Action(val activity: BillsRecurringActivity, val bill: Bill, val state: BillsRecurringActivity.State) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.billRowLambda66(activity, bill, state, v)
}
