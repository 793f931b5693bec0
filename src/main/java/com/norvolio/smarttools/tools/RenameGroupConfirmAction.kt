/*
 * Passes the captured field, activity, group and dialog to SplitSharedActivity.renameGroupConfirm
 * when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ui.SheetField

/**
 * The group is fixed at construction and is not looked up when invoked.
 */
class RenameGroupConfirmAction(
  private val field: SheetField,
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
  private val dialog: BottomSheetDialog,
) : Function0<Unit> {
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.renameGroupConfirm(
      this.field,
      this.activity,
      this.group,
      this.dialog
    )
  }
}
