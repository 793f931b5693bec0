package com.norvolio.smarttools.tools

import android.net.Uri
import com.norvolio.smarttools.ex.CustomCat
import kotlin.jvm.internal.Ref

class BillsRecurringCustomCategoryRemovedAction(
    val choice: Ref.ObjectRef<String>,
    val cat: CustomCat,
    val picked: Ref.ObjectRef<Uri?>
) : Function0<Unit?> {
  /**
   * choice and picked are Ref cells, so a write to them is seen by every holder of the same cell.
   */
  override fun invoke() {
    BillsRecurringActivity.customCategoryRemoved(choice, cat, picked)
  }
}
