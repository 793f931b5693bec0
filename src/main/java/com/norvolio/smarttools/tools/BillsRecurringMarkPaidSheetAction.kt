package com.norvolio.smarttools.tools

import android.net.Uri
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Bill
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

class BillsRecurringMarkPaidSheetAction(
    val activity: BillsRecurringActivity,
    val field: SheetField,
    val list: List<String>,
    val picked: Ref.ObjectRef<Uri?>,
    val label: String,
    val bill: Bill,
    val state: BillsRecurringActivity.State
) : (Any?, Any?) -> Unit {
  /**
   * p1 must be a LinearLayout and p2 a BottomSheetDialog, or the cast throws. Captured values come
   * first, in the handler's parameter order.
   */
  override fun invoke(p1: Any?, p2: Any?) {
    BillsRecurringActivity.fillMarkPaidSheet(
        activity, field, list, picked, label, bill, state, p1 as LinearLayout, p2 as BottomSheetDialog)
  }
}
