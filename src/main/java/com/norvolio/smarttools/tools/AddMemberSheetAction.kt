/*
 * Passes the captured fields, group and text, plus the layout and dialog given at call time, to
 * SplitSharedActivity.addMemberSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ui.SheetField

class AddMemberSheetAction(
  private val activity: SplitSharedActivity,
  private val nameField: SheetField,
  private val amountField: SheetField,
  private val group: SplitGroup,
  private val text: String,
) : Function2<LinearLayout?, BottomSheetDialog?, Unit> {
  /**
   * Both arguments may be null and are forwarded unchecked, so addMemberSheet must cope with null.
   */
  override fun invoke(p1: LinearLayout?, p2: BottomSheetDialog?) {
    com.norvolio.smarttools.tools.SplitSharedActivity.addMemberSheet(
      this.activity,
      this.nameField,
      this.amountField,
      this.group,
      this.text,
      p1,
      p2,
    )
  }
}
