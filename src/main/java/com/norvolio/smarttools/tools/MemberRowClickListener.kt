/*
 * Routes a member-row click, with the captured activity, group, index and member, to
 * SplitSharedActivity.memberRowClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ex.SplitMember

class MemberRowClickListener(
  private val activity: SplitSharedActivity,
  private val group: SplitGroup,
  private val index: Int,
  private val member: SplitMember,
) : View.OnClickListener {
  /**
   * The view v is the only value taken at click time.
   */
  override fun onClick(v: View) {
    com.norvolio.smarttools.tools.SplitSharedActivity.memberRowClick(
      this.activity,
      this.group,
      this.index,
      this.member,
      v
    )
  }
}
