/*
 * Turns a switch toggle into a call on the activity, passing the button and its new checked state
 * through unchanged.
 */
package com.norvolio.smarttools.tools

import android.widget.CompoundButton

/** Calls [AddExpiryItemActivity.customLadderToggled] with the activity captured. */
class AddExpiryItemCustomLadderListener(
  @JvmField val activity: AddExpiryItemActivity,
) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton, on: Boolean) =
    AddExpiryItemActivity.customLadderToggled(activity, button, on)
}
