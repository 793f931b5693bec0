package com.norvolio.smarttools.tools

class BillsRecurringActivityLambda54 : Function0<Unit?> {
  /**
   * This class captures nothing and passes nothing to its handler.
   */
  override fun invoke() {
    BillsRecurringActivity.`editBill$lambda$144$lambda$112`()
  }
}
