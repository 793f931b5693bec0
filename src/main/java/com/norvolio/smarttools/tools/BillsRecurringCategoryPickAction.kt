package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.CatChoice

class BillsRecurringCategoryPickAction(
    val onPicked: (Any?) -> Unit,
    val dialog: BottomSheetDialog
) : (Any?) -> Unit {
  /**
   * p1 must be a non-null CatChoice; a null or mistyped value throws at the cast.
   */
  override fun invoke(p1: Any?) {
    BillsRecurringActivity.categoryPicked(onPicked, dialog, p1 as CatChoice)
  }
}
