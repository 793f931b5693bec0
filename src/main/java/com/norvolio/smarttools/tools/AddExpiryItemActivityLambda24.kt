package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderAlerts] with the activity captured. */
class AddExpiryItemActivityLambda24(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<Int, Unit> {
  /**
   * The int argument is passed unchanged, after the captured activity.
   */
  override fun invoke(value: Int) = AddExpiryItemActivity.renderAlertsLambda158Lambda154Lambda152(activity, value)
}
