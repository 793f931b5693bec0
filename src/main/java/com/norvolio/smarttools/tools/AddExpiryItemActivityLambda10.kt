package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.render] with the activity captured. */
class AddExpiryItemActivityLambda10(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<Int, Unit> {
  /**
   * The int from the caller is passed on unchanged, after the captured activity.
   */
  override fun invoke(value: Int) = AddExpiryItemActivity.renderLambda13(activity, value)
}
