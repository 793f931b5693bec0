/*
 * Passes the captured name, amount and extra fields, the text and the dialog to
 * SplitSharedActivity.newGroupConfirm when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

class NewGroupConfirmAction(
  private val nameField: SheetField,
  private val amountField: SheetField,
  private val activity: SplitSharedActivity,
  private val extraField: SheetField,
  private val text: String,
  private val dialog: BottomSheetDialog,
) : Function0<Unit> {
  override fun invoke() {
    // The three SheetField arguments share a type, so the compiler does not check their order.
    com.norvolio.smarttools.tools.SplitSharedActivity.newGroupConfirm(
      this.nameField,
      this.amountField,
      this.activity,
      this.extraField,
      this.text,
      this.dialog,
    )
  }
}
