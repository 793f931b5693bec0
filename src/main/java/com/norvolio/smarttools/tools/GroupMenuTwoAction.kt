/*
 * Passes the captured dialog, activity and group to SplitSharedActivity.groupMenuTwo.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

class GroupMenuTwoAction(
  private val dialog: BottomSheetDialog,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : Function0<Unit> {
  /**
   * Reached through the class name, and the activity is passed as an argument.
   */
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.groupMenuTwo(
      this.dialog,
      this.activity,
      this.group
    )
  }
}
