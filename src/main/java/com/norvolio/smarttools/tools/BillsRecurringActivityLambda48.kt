package com.norvolio.smarttools.tools

import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BillsRecurringActivityLambda48(
    val choice: Ref.IntRef,
    val options: List<String>,
    val label: TextView,
    val activity: BillsRecurringActivity
) : DialogInterface.OnClickListener {
  /**
   * w is the list position or button constant from the dialog; choice is a shared IntRef.
   */
  override fun onClick(d: DialogInterface, w: Int) {
    BillsRecurringActivity.`editBill$lambda$144$lambda$118$lambda$117`(choice, options, label, activity, d, w)
  }
}
