package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.enableAlertsClicked] with the activity captured. */
class AddExpiryItemEnableAlertsAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so every call passes just the captured activity.
   */
  override fun invoke() = AddExpiryItemActivity.enableAlertsClicked(activity)
}
