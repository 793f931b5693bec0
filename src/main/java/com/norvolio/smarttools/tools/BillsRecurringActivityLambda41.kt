package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class BillsRecurringActivityLambda41(
    val onPicked: (Any?) -> Unit,
    val dialog: BottomSheetDialog
) : (Any?) -> Unit {
  /**
   * p1 must be a non-null String; onPicked and the dialog are passed on unchanged.
   */
  override fun invoke(p1: Any?) {
    BillsRecurringActivity.`pickCategory$lambda$154$lambda$152$lambda$147$lambda$146`(onPicked, dialog, p1 as String)
  }
}
