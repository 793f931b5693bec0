package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.alertsSwitched] with the activity captured. */
class AddExpiryItemAlertsSwitchAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<Int, Unit> {
  /**
   * The int argument is passed unchanged, after the captured activity.
   */
  override fun invoke(value: Int) = AddExpiryItemActivity.alertsSwitched(activity, value)
}
