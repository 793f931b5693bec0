package com.norvolio.smarttools.tools

class BillsRecurringPhotoRewardCancelAction : Function0<Unit?> {
  /**
   * This class captures nothing, and its handler takes no arguments either.
   */
  override fun invoke() {
    BillsRecurringActivity.photoRewardCancelled()
  }
}
