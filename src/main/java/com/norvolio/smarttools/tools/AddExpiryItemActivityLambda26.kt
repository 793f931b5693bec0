package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda26(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<Int, Unit> {
  /**
   * The supplied int is passed unchanged, with the captured activity placed first.
   */
  override fun invoke(value: Int) = AddExpiryItemActivity.renderAlertsLambda159(activity, value)
}
