package com.norvolio.smarttools.tools

import android.view.View

/** Calls [AddExpiryItemActivity.systemSettingsClicked] with the activity captured. */
class AddExpiryItemSystemSettingsClickListener(
  @JvmField val activity: AddExpiryItemActivity,
) : View.OnClickListener {
  /**
   * The clicked view is passed on unchanged, after the captured activity.
   */
  override fun onClick(view: View) = AddExpiryItemActivity.systemSettingsClicked(activity, view)
}
