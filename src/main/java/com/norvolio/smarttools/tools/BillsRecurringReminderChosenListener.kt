package com.norvolio.smarttools.tools

import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BillsRecurringReminderChosenListener(
    val choice: Ref.IntRef,
    val options: List<String>,
    val label: TextView,
    val activity: BillsRecurringActivity
) : DialogInterface.OnClickListener {
  /**
   * w is the list position or button constant from the dialog; choice is a shared IntRef.
   */
  override fun onClick(d: DialogInterface, w: Int) {
    BillsRecurringActivity.reminderChosen(choice, options, label, activity, d, w)
  }
}
