package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda28(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so the captured activity is the only value passed.
   */
  override fun invoke() = AddExpiryItemActivity.renderAlertsLambda162(activity)
}
