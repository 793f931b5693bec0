/*
 * Passes the captured name, detail and extra fields and text, with the layout and dialog given per
 * call, to SplitSharedActivity.newGroupSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

class NewGroupSheetAction(
  private val activity: SplitSharedActivity,
  private val nameField: SheetField,
  private val detailField: SheetField,
  private val extraField: SheetField,
  private val text: String,
) : Function2<LinearLayout?, BottomSheetDialog?, Unit> {
  override fun invoke(p1: LinearLayout?, p2: BottomSheetDialog?) {
    // The three SheetField arguments share a type, so swapping two of them would still compile.
    com.norvolio.smarttools.tools.SplitSharedActivity.newGroupSheet(
      this.activity,
      this.nameField,
      this.detailField,
      this.extraField,
      this.text,
      p1,
      p2,
    )
  }
}
