/*
 * Passes the captured dialog and activity to SplitSharedActivity.manageGroupsClose when invoked,
 * with no group involved.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class ManageGroupsCloseAction(
  private val dialog: BottomSheetDialog,
  private val activity: SplitSharedActivity,
) : Function0<Unit> {
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.manageGroupsClose(
      this.dialog,
      this.activity
    )
  }
}
