package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderDetails] with the activity captured. */
class AddExpiryItemActivityLambda1(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments; the captured activity is the only state passed on.
   */
  override fun invoke() = AddExpiryItemActivity.renderDetailsLambda55(activity)
}
