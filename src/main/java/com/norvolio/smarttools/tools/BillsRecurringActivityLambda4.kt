package com.norvolio.smarttools.tools

/**
 * This class captures nothing, so one instance can serve every call.
 */
class BillsRecurringActivityLambda4 : Function0<Unit?> {
  override fun invoke() {
    BillsRecurringActivity.`editBill$lambda$144$lambda$119`()
  }
}
