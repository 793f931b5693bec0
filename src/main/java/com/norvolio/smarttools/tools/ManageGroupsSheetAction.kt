/*
 * Passes the captured group list and activity, with the layout and dialog given per call, to
 * SplitSharedActivity.manageGroupsSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup

class ManageGroupsSheetAction(
  private val list: List<SplitGroup>,
  private val activity: SplitSharedActivity,
) : Function2<LinearLayout?, BottomSheetDialog?, Unit> {
  /**
   * The list reference is fixed at construction and is not fetched per call.
   */
  override fun invoke(p1: LinearLayout?, p2: BottomSheetDialog?) {
    com.norvolio.smarttools.tools.SplitSharedActivity.manageGroupsSheet(
      this.list,
      this.activity,
      p1,
      p2,
    )
  }
}
