/*
 * Forwards a click, with the captured activity and the clicked view, to
 * SplitSharedActivity.renderGroupsBackClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class RenderGroupsBackClickListener(
  private val activity: SplitSharedActivity,
) : View.OnClickListener {
  override fun onClick(v: View) {
    com.norvolio.smarttools.tools.SplitSharedActivity.renderGroupsBackClick(
      this.activity,
      v
    )
  }
}
