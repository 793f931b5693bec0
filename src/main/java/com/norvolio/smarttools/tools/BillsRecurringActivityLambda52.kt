package com.norvolio.smarttools.tools

class BillsRecurringActivityLambda52 : Function0<Unit?> {
  /**
   * This class captures nothing, and its handler takes no arguments either.
   */
  override fun invoke() {
    BillsRecurringActivity.`editBill$lambda$144$lambda$108`()
  }
}
