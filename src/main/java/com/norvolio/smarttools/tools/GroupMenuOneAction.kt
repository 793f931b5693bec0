/*
 * Runs the first group-menu entry by passing the captured dialog, activity and group to
 * SplitSharedActivity.groupMenuOne.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

class GroupMenuOneAction(
  private val dialog: BottomSheetDialog,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : Function0<Unit> {
  /**
   * Takes no arguments, so it can fill any () -> Unit slot.
   */
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.groupMenuOne(
      this.dialog,
      this.activity,
      this.group
    )
  }
}
