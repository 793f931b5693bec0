/*
 * Forwards a click, with the captured activity, the group list fixed at construction and the
 * clicked view, to SplitSharedActivity.renderGroupsItemClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

import com.norvolio.smarttools.ex.SplitGroup

class RenderGroupsItemClickListener(
  private val activity: SplitSharedActivity,
  private val list: List<SplitGroup>,
) : View.OnClickListener {
  override fun onClick(v: View) {
    com.norvolio.smarttools.tools.SplitSharedActivity.renderGroupsItemClick(
      this.activity,
      this.list,
      v
    )
  }
}
