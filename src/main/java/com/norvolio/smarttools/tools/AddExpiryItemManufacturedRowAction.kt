package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.manufacturedRowClicked] with the activity captured. */
class AddExpiryItemManufacturedRowAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so the captured activity is all that is passed.
   */
  override fun invoke() = AddExpiryItemActivity.manufacturedRowClicked(activity)
}
