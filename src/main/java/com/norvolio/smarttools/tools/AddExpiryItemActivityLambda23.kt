package com.norvolio.smarttools.tools

import com.norvolio.smarttools.util.PhotoOcr

/** Calls [AddExpiryItemActivity.scanPhoto] with the activity captured. */
class AddExpiryItemActivityLambda23(
  @JvmField val activity: AddExpiryItemActivity,
) : Function1<PhotoOcr.Outcome, Unit> {
  /**
   * The outcome delivered by PhotoOcr is passed on after the captured activity.
   */
  override fun invoke(outcome: PhotoOcr.Outcome) = AddExpiryItemActivity.scanPhotoLambda5(activity, outcome)
}
