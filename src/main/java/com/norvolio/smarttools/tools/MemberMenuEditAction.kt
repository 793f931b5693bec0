/*
 * Passes the captured dialog, group, activity and member index to
 * SplitSharedActivity.memberMenuEdit when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

class MemberMenuEditAction(
  private val dialog: BottomSheetDialog,
  private val group: SplitGroup,
  private val activity: SplitSharedActivity,
  private val index: Int,
) : Function0<Unit> {
  /**
   * The argument order follows memberMenuEdit's signature, with group coming before activity.
   */
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.memberMenuEdit(
      this.dialog,
      this.group,
      this.activity,
      this.index
    )
  }
}
