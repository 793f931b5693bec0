package com.norvolio.smarttools.tools

/**
 * This class captures nothing, so one instance can serve every call.
 */
class BillsRecurringFirstDueCancelAction : Function0<Unit?> {
  override fun invoke() {
    BillsRecurringActivity.firstDueCancelled()
  }
}
