package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.renderDetails] with the activity captured. */
class AddExpiryItemActivityLambda2(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments and passes only the captured activity each time it runs.
   */
  override fun invoke() = AddExpiryItemActivity.renderDetailsLambda57(activity)
}
