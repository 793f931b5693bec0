package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderDetails] with the activity captured. */
class AddExpiryItemActivityLambda3(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so the captured activity is all that is passed.
   */
  override fun invoke() = AddExpiryItemActivity.renderDetailsLambda59(activity)
}
