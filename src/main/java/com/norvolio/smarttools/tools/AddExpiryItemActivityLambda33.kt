package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderPhotoSection] with the activity captured. */
class AddExpiryItemActivityLambda33(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so the captured activity is the only value passed.
   */
  override fun invoke() = AddExpiryItemActivity.renderPhotoSectionLambda135(activity)
}
