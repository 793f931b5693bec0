package com.norvolio.smarttools.tools

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BillsRecurringRepeatClickListener(
    val activity: BillsRecurringActivity,
    val choice: Ref.ObjectRef<String>,
    val label: TextView,
    val stampValue: Ref.LongRef,
    val container: LinearLayout,
    val valueLabel: TextView
) : View.OnClickListener {
  /**
   * stampValue is a LongRef cell shared by reference; both TextViews and the container are passed
   * with the clicked view.
   */
  override fun onClick(v: View) {
    BillsRecurringActivity.openRepeatChoices(activity, choice, label, stampValue, container, valueLabel, v)
  }
}
