package com.norvolio.smarttools.tools

import android.net.Uri
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.CatChoice
import kotlin.jvm.internal.Ref

class BillsRecurringCategorySheetAction(
    val picked: Ref.ObjectRef<Uri?>,
    val layout: LinearLayout,
    val activity: BillsRecurringActivity,
    val category: Ref.ObjectRef<CatChoice?>,
    val onPicked: (Any?) -> Unit
) : (Any?, Any?) -> Unit {
  /**
   * category holds a nullable CatChoice. p1 and p2 are cast to LinearLayout and
   * BottomSheetDialog, and any other type throws.
   */
  override fun invoke(p1: Any?, p2: Any?) {
    BillsRecurringActivity.fillCategorySheet(
        picked, layout, activity, category, onPicked, p1 as LinearLayout, p2 as BottomSheetDialog)
  }
}
