package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda29(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so every call passes just the captured activity.
   */
  override fun invoke() = AddExpiryItemActivity.renderAlertsLambda163(activity)
}
