package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda27(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so each invoke passes only the same captured activity.
   */
  override fun invoke() = AddExpiryItemActivity.renderAlertsLambda160(activity)
}
