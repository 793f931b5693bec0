/*
 * Hands a click on a form row, together with the captured action, to the activity's row click
 * handler.
 */
package com.norvolio.smarttools.tools

import android.view.View

/** Calls [AddExpiryItemActivity.formRowClicked] with the function captured. */
class AddExpiryItemFormRowClickListener(
  @JvmField val function: Function0<Unit>,
) : View.OnClickListener {
  override fun onClick(view: View) = AddExpiryItemActivity.formRowClicked(function, view)
}
