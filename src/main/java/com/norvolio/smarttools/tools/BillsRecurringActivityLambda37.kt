package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.Bill

class BillsRecurringActivityLambda37(
    val activity: BillsRecurringActivity,
    val bill: Bill
) : DialogInterface.OnClickListener {
  /**
   * The dialog and the pressed index w pass through unchanged with the captured bill.
   */
  override fun onClick(d: DialogInterface, w: Int) {
    BillsRecurringActivity.`renderDetail$lambda$90$lambda$89`(activity, bill, d, w)
  }
}
