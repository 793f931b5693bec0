package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.tabSelected] with the activity captured. */
class AddExpiryItemTabAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<Int, Unit> {
  /**
   * The int from the caller is passed on unchanged, after the captured activity.
   */
  override fun invoke(value: Int) = AddExpiryItemActivity.tabSelected(activity, value)
}
