package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.costRowClicked] with the activity captured. */
class AddExpiryItemCostRowAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments; the captured activity is the only state passed on.
   */
  override fun invoke() = AddExpiryItemActivity.costRowClicked(activity)
}
