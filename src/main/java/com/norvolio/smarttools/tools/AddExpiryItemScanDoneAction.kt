package com.norvolio.smarttools.tools

import com.norvolio.smarttools.util.PhotoOcr

/** Calls [AddExpiryItemActivity.scanDone] with the activity captured. */
class AddExpiryItemScanDoneAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<PhotoOcr.Outcome, Unit> {
  /**
   * The outcome delivered by PhotoOcr is passed on after the captured activity.
   */
  override fun invoke(outcome: PhotoOcr.Outcome) = AddExpiryItemActivity.scanDone(activity, outcome)
}
