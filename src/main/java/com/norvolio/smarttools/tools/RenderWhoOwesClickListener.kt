/*
 * Forwards a click, with the captured activity and the clicked view, to
 * SplitSharedActivity.renderWhoOwesClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class RenderWhoOwesClickListener(
  private val activity: SplitSharedActivity,
) : View.OnClickListener {
  override fun onClick(v: View) {
    com.norvolio.smarttools.tools.SplitSharedActivity.renderWhoOwesClick(
      this.activity,
      v
    )
  }
}
