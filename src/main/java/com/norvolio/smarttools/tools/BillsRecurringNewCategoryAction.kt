package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class BillsRecurringNewCategoryAction(
    val activity: BillsRecurringActivity,
    val onPicked: (Any?) -> Unit,
    val dialog: BottomSheetDialog
) : Function0<Unit?> {
  /**
   * This callback takes no arguments; the activity, onPicked and dialog are passed on as captured.
   */
  override fun invoke() {
    BillsRecurringActivity.addNewCategory(activity, onPicked, dialog)
  }
}
