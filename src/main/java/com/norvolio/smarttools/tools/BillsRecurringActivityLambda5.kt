package com.norvolio.smarttools.tools

class BillsRecurringActivityLambda5 : Function0<Unit?> {
  /**
   * This class captures nothing, so every call runs the same handler.
   */
  override fun invoke() {
    BillsRecurringActivity.`editBill$lambda$144$lambda$120`()
  }
}
