/*
 * Hands a click on a chip, together with the captured action, to the activity's chip handler.
 */
package com.norvolio.smarttools.tools

import android.view.View

/** Calls [AddExpiryItemActivity.chipClicked] with the function captured. */
class AddExpiryItemChipClickListener(
  @JvmField val function: Function0<Unit>,
) : View.OnClickListener {
  override fun onClick(view: View) = AddExpiryItemActivity.chipClicked(function, view)
}
