package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Bill

/**
 * Forwards the clicked view with the bill and state captured at construction.
 */
class BillsRecurringDetailMarkPaidClickListener(val activity: BillsRecurringActivity, val bill: Bill, val state: BillsRecurringActivity.State) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.markPaidFromDetail(activity, bill, state, v)
}
