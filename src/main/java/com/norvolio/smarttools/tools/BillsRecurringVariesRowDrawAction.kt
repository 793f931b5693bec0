package com.norvolio.smarttools.tools

import android.net.Uri
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class BillsRecurringVariesRowDrawAction(
    val layout: LinearLayout,
    val activity: BillsRecurringActivity,
    val flag: Ref.BooleanRef,
    val picked: Ref.ObjectRef<Uri?>
) : Function0<Unit?> {
  /**
   * flag and picked are shared Ref cells, so the handler's writes outlive this call.
   */
  override fun invoke() {
    BillsRecurringActivity.drawVariesRow(layout, activity, flag, picked)
  }
}
