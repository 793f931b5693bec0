/*
 * Passes the captured dialog, activity, group and member index to
 * SplitSharedActivity.memberMenuDelete when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

/**
 * The member is named only by index, which is not checked against the group here.
 */
class MemberMenuDeleteAction(
  private val dialog: BottomSheetDialog,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
  private val index: Int,
) : Function0<Unit> {
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.memberMenuDelete(
      this.dialog,
      this.activity,
      this.group,
      this.index
    )
  }
}
