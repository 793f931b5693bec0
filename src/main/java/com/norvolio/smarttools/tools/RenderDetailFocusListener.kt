/*
 * Forwards focus changes on a view, with the captured field, group and activity, to
 * SplitSharedActivity.renderDetailFocus.
 */
package com.norvolio.smarttools.tools

import android.view.View

import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ui.SheetField

class RenderDetailFocusListener(
  private val field: SheetField,
  private val group: SplitGroup,
  private val activity: SplitSharedActivity,
) : View.OnFocusChangeListener {
  /**
   * Android calls this both when the view gains focus and when it loses it, and hasFocus tells the
   * target which.
   */
  override fun onFocusChange(v: View, hasFocus: Boolean) {
    com.norvolio.smarttools.tools.SplitSharedActivity.renderDetailFocus(
      this.field,
      this.group,
      this.activity,
      v,
      hasFocus,
    )
  }
}
