package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class BillsRecurringNewCategoryNamedAction(
    val onPicked: (Any?) -> Unit,
    val dialog: BottomSheetDialog
) : (Any?) -> Unit {
  /**
   * p1 must be a non-null String; onPicked and the dialog are passed on unchanged.
   */
  override fun invoke(p1: Any?) {
    BillsRecurringActivity.newCategoryNamed(onPicked, dialog, p1 as String)
  }
}
