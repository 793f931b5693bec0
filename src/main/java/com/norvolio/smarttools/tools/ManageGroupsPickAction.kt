/*
 * Passes the captured dialog, activity and chosen group to SplitSharedActivity.manageGroupsPick
 * when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

/**
 * Each instance is bound to one group, fixed at construction.
 */
class ManageGroupsPickAction(
  private val dialog: BottomSheetDialog,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : Function0<Unit> {
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.manageGroupsPick(
      this.dialog,
      this.activity,
      this.group
    )
  }
}
