/*
 * Builds a member's menu sheet by passing the captured activity, member, group and index, with the
 * layout and dialog given per call, to SplitSharedActivity.memberMenuSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ex.SplitMember

class MemberMenuSheetAction(
  private val activity: SplitSharedActivity,
  private val member: SplitMember,
  private val group: SplitGroup,
  private val index: Int,
) : Function2<LinearLayout?, BottomSheetDialog?, Unit> {
  /**
   * A null p1 or p2 reaches the target unchanged.
   */
  override fun invoke(p1: LinearLayout?, p2: BottomSheetDialog?) {
    com.norvolio.smarttools.tools.SplitSharedActivity.memberMenuSheet(
      this.activity,
      this.member,
      this.group,
      this.index,
      p1,
      p2,
    )
  }
}
