/*
 * Forwards a click, with the captured activity and the clicked view, to
 * SplitSharedActivity.renderGroupsClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class RenderGroupsClickListener(
  private val activity: SplitSharedActivity,
) : View.OnClickListener {
  override fun onClick(v: View) {
    com.norvolio.smarttools.tools.SplitSharedActivity.renderGroupsClick(
      this.activity,
      v
    )
  }
}
