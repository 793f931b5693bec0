/*
 * Captures the add-member sheet fields, group, text and dialog, and passes them to
 * SplitSharedActivity.addMemberConfirm when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ui.SheetField

class AddMemberConfirmAction(
  private val nameField: SheetField,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
  private val amountField: SheetField,
  private val text: String,
  private val dialog: BottomSheetDialog,
) : Function0<Unit> {
  override fun invoke() {
    // Keep this argument order: nameField and amountField share a type, so swapping them would
    // compile yet mix up the fields.
    com.norvolio.smarttools.tools.SplitSharedActivity.addMemberConfirm(
      this.nameField,
      this.activity,
      this.group,
      this.amountField,
      this.text,
      this.dialog,
    )
  }
}
