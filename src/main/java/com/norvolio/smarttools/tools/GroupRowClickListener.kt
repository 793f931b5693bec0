/*
 * Routes a click on a group's row, with the captured activity and group and the clicked view, to
 * SplitSharedActivity.groupRowClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

import com.norvolio.smarttools.ex.SplitGroup

class GroupRowClickListener(
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
) : View.OnClickListener {
  override fun onClick(v: View) {
    com.norvolio.smarttools.tools.SplitSharedActivity.groupRowClick(
      this.activity,
      this.group,
      v
    )
  }
}
