/*
 * One-argument callback that passes the captured activity and the chosen integer value to the
 * digest preset handler.
 */
package com.norvolio.smarttools.tools

/** Calls [AddExpiryItemActivity.digestPresetChosen] with the activity captured. */
class AddExpiryItemDigestPresetAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<Int, Unit> {
  override fun invoke(value: Int) = AddExpiryItemActivity.digestPresetChosen(activity, value)
}
