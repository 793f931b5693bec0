package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BillsRecurringPhotoRowClickListener(
    val activity: BillsRecurringActivity,
    val choice: Ref.ObjectRef<String>,
    val label: TextView
) : View.OnClickListener {
  /**
   * choice is a shared Ref cell; label and the clicked view are passed through unchanged.
   */
  override fun onClick(v: View) {
    BillsRecurringActivity.editPhoto(activity, choice, label, v)
  }
}
