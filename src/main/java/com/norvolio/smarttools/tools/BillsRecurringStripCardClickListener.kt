package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Bill

class BillsRecurringStripCardClickListener(
    val activity: BillsRecurringActivity,
    val bill: Bill
) : View.OnClickListener {
  /**
   * Each instance carries one bill, which is passed with the clicked view.
   */
  override fun onClick(v: View) {
    BillsRecurringActivity.openStripBill(activity, bill, v)
  }
}
