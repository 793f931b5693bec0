/*
 * Passes the captured field, activity and group, with the layout and dialog given per call, to
 * SplitSharedActivity.renameGroupSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ui.SheetField

class RenameGroupSheetAction(
  private val field: SheetField,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : Function2<LinearLayout?, BottomSheetDialog?, Unit> {
  /**
   * Nullable p1 and p2 pass through unchecked, so the target must handle null.
   */
  override fun invoke(p1: LinearLayout?, p2: BottomSheetDialog?) {
    com.norvolio.smarttools.tools.SplitSharedActivity.renameGroupSheet(
      this.field,
      this.activity,
      this.group,
      p1,
      p2,
    )
  }
}
