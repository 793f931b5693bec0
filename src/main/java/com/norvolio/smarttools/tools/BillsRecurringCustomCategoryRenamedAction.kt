package com.norvolio.smarttools.tools

import android.net.Uri
import com.norvolio.smarttools.ex.CustomCat
import kotlin.jvm.internal.Ref

class BillsRecurringCustomCategoryRenamedAction(
    val choice: Ref.ObjectRef<String>,
    val cat: CustomCat,
    val picked: Ref.ObjectRef<Uri?>
) : (Any?) -> Unit {
  /**
   * p1 must be a non-null String; null or any other type throws before the handler runs.
   */
  override fun invoke(p1: Any?) {
    BillsRecurringActivity.customCategoryRenamed(choice, cat, picked, p1 as String)
  }
}
