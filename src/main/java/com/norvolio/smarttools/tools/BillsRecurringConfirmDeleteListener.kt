package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.Bill

class BillsRecurringConfirmDeleteListener(
    val activity: BillsRecurringActivity,
    val bill: Bill
) : DialogInterface.OnClickListener {
  /**
   * The dialog and the pressed index w pass through unchanged with the captured bill.
   */
  override fun onClick(d: DialogInterface, w: Int) {
    BillsRecurringActivity.deleteConfirmed(activity, bill, d, w)
  }
}
