package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.pickPhotoClicked] with the activity captured. */
class AddExpiryItemPickPhotoAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so the captured activity is the only value passed.
   */
  override fun invoke() = AddExpiryItemActivity.pickPhotoClicked(activity)
}
