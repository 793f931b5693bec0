package com.norvolio.smarttools.tools

import android.net.Uri
import com.norvolio.smarttools.ex.CustomCat
import kotlin.jvm.internal.Ref

class BillsRecurringCustomCategoryAction(
    val activity: BillsRecurringActivity,
    val choice: Ref.ObjectRef<String>,
    val picked: Ref.ObjectRef<Uri?>
) : (Any?) -> Unit {
  /**
   * p1 must be a CustomCat; null or any other type throws before the handler runs.
   */
  override fun invoke(p1: Any?) {
    BillsRecurringActivity.editCustomCategory(activity, choice, picked, p1 as CustomCat)
  }
}
