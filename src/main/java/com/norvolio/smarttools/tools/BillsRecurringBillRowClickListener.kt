/*
 * Forwards a click on a recurring-bill row to BillsRecurringActivity.openBillRow, with the bill
 * and state fixed when the listener is built.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Bill

class BillsRecurringBillRowClickListener(val activity: BillsRecurringActivity, val bill: Bill, val state: BillsRecurringActivity.State) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.openBillRow(activity, bill, state, v)
}
