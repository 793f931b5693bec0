/*
 * Passes the captured activity and group, with the layout and dialog given per call, to
 * SplitSharedActivity.groupMenuSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

class GroupMenuSheetAction(
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : Function2<LinearLayout?, BottomSheetDialog?, Unit> {
  /**
   * p1 and p2 are nullable and forwarded unchecked.
   */
  override fun invoke(p1: LinearLayout?, p2: BottomSheetDialog?) {
    com.norvolio.smarttools.tools.SplitSharedActivity.groupMenuSheet(
      this.activity,
      this.group,
      p1,
      p2,
    )
  }
}
