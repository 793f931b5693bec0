package com.norvolio.smarttools.tools

import android.view.View

/** Calls [AddExpiryItemActivity.formRow] with the function captured. */
class AddExpiryItemActivityLambda20(
  @JvmField val function: Function0<Unit>,
) : View.OnClickListener {
  /**
   * The captured function goes first, followed by the view that was clicked.
   */
  override fun onClick(view: View) = AddExpiryItemActivity.formRowLambda37Lambda36(function, view)
}
