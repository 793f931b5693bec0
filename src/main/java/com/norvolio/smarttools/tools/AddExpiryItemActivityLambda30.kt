package com.norvolio.smarttools.tools

import android.view.View

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda30(
  @JvmField val activity: AddExpiryItemActivity,
) : View.OnClickListener {
  /**
   * The clicked view is passed on unchanged, after the captured activity.
   */
  override fun onClick(view: View) = AddExpiryItemActivity.renderAlertsLambda164(activity, view)
}
