package com.norvolio.smarttools.tools

import android.view.View

/** Calls [AddExpiryItemActivity.renderReminderCard] with the function captured. */
class AddExpiryItemActivityLambda21(
  @JvmField val function: Function0<Unit>,
) : View.OnClickListener {
  /**
   * The captured function goes first, then the clicked view, both passed unchanged.
   */
  override fun onClick(view: View) = AddExpiryItemActivity.renderReminderCardChipLambda91Lambda90(function, view)
}
