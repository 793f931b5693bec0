package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class BillsRecurringRepeatChoiceClickListener(
    val activity: BillsRecurringActivity,
    val value: String,
    val choice: Ref.ObjectRef<String>,
    val dialog: BottomSheetDialog,
    val label: TextView
) : View.OnClickListener {
  /**
   * value is fixed per instance, while choice is a shared Ref cell; the dialog and label are
   * passed with the clicked view.
   */
  override fun onClick(v: View) {
    BillsRecurringActivity.repeatChosen(activity, value, choice, dialog, label, v)
  }
}
