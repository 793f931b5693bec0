package com.norvolio.smarttools.tools

import com.norvolio.smarttools.xp.PrintedDateParser

/** Calls [AddExpiryItemActivity.renderScanResult] with the activity captured. */
class AddExpiryItemActivityLambda18(
  @JvmField val found: PrintedDateParser.Found,
  @JvmField val activity: AddExpiryItemActivity,
) : Function0<Unit> {
  /**
   * The found result is held until invoke runs, and then it is passed ahead of the activity.
   */
  override fun invoke() = AddExpiryItemActivity.renderScanResultLambda142(found, activity)
}
