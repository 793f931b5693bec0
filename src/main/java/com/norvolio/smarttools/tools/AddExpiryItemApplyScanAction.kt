/*
 * Wraps a parsed date result and the activity into a no-argument callback that passes both, in
 * that order, to the activity's scan-apply handler.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.xp.PrintedDateParser

/** Calls [AddExpiryItemActivity.applyScanClicked] with the activity captured. */
class AddExpiryItemApplyScanAction(
  @JvmField val found: PrintedDateParser.Found,
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  override fun invoke() = AddExpiryItemActivity.applyScanClicked(found, activity)
}
