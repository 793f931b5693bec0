package com.norvolio.smarttools.tools

import android.widget.CompoundButton

/** Calls [AddExpiryItemActivity.renderReminderCard] with the activity captured. */
class AddExpiryItemActivityLambda37(
  @JvmField val activity: AddExpiryItemActivity,
) : CompoundButton.OnCheckedChangeListener {
  /**
   * on is the button's new checked state, passed along with the button that changed.
   */
  override fun onCheckedChanged(button: CompoundButton, on: Boolean) =
    AddExpiryItemActivity.renderReminderCardLambda83Lambda82(activity, button, on)
}
