package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.digestTimeRowClicked] with the activity captured. */
class AddExpiryItemDigestTimeRowAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so each invoke passes only the same captured activity.
   */
  override fun invoke() = AddExpiryItemActivity.digestTimeRowClicked(activity)
}
