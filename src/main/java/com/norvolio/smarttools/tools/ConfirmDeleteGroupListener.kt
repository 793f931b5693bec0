/*
 * Forwards a dialog button press, with the captured activity and group, to
 * SplitSharedActivity.confirmDeleteGroupClick.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface

import com.norvolio.smarttools.ex.SplitGroup

class ConfirmDeleteGroupListener(
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : DialogInterface.OnClickListener {
  /**
   * which is forwarded as is, so the target decides what each button does.
   */
  override fun onClick(dialog: DialogInterface, which: Int) {
    com.norvolio.smarttools.tools.SplitSharedActivity.confirmDeleteGroupClick(
      this.activity,
      this.group,
      dialog,
      which
    )
  }
}
