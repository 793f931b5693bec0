package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda31(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so each call passes only the captured activity.
   */
  override fun invoke() = AddExpiryItemActivity.renderAlertsLambda165(activity)
}
