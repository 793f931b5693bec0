package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.reminderRulesClicked] with the activity captured. */
class AddExpiryItemReminderRulesAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so each call passes only the captured activity.
   */
  override fun invoke() = AddExpiryItemActivity.reminderRulesClicked(activity)
}
