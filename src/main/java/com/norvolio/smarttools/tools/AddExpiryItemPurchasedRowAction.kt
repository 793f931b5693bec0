package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.purchasedRowClicked] with the activity captured. */
class AddExpiryItemPurchasedRowAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments and passes only the captured activity each time it runs.
   */
  override fun invoke() = AddExpiryItemActivity.purchasedRowClicked(activity)
}
