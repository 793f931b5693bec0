/*
 * Passes the captured field, group and activity to SplitSharedActivity.renderDetailAction when
 * invoked with no arguments.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ui.SheetField

class RenderDetailAction(
  private val field: SheetField,
  private val group: SplitGroup,
  private val activity: SplitSharedActivity,
) : Function0<Unit> {
  /**
   * Carries no focus state, unlike the focus listener that also calls into detail rendering.
   */
  override fun invoke() {
    com.norvolio.smarttools.tools.SplitSharedActivity.renderDetailAction(
      this.field,
      this.group,
      this.activity
    )
  }
}
