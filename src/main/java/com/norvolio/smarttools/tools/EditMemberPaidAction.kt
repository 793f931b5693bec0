/*
 * Captures the field, text, group, activity, dialog, member and its index, and passes them all to
 * SplitSharedActivity.editMemberPaidConfirm when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ex.SplitMember
import com.norvolio.smarttools.ui.SheetField

class EditMemberPaidAction(
  private val field: SheetField,
  private val text: String,
  private val group: SplitGroup,
  private val activity: SplitSharedActivity,
  private val dialog: BottomSheetDialog,
  private val index: Int,
  private val member: SplitMember,
) : Function0<Unit> {
  /**
   * index and member are fixed at construction, so later list changes are not seen here.
   */
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.editMemberPaidConfirm(
      this.field,
      this.text,
      this.group,
      this.activity,
      this.dialog,
      this.index,
      this.member
    )
  }
}
