package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.soundRowClicked] with the activity captured. */
class AddExpiryItemSoundRowAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * Takes no arguments, so the captured activity is the only value passed.
   */
  override fun invoke() = AddExpiryItemActivity.soundRowClicked(activity)
}
