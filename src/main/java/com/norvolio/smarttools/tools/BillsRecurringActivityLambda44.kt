package com.norvolio.smarttools.tools

import android.net.Uri
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class BillsRecurringActivityLambda44(
    val layout: LinearLayout,
    val activity: BillsRecurringActivity,
    val flag: Ref.BooleanRef,
    val picked: Ref.ObjectRef<Uri?>
) : Function0<Unit?> {
  /**
   * flag and picked are shared Ref cells, so the handler's writes outlive this call.
   */
  override fun invoke() {
    BillsRecurringActivity.`editBill$lambda$144$lambda$137`(layout, activity, flag, picked)
  }
}
