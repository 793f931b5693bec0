package com.norvolio.smarttools.tools

class BillsRecurringUntilCancelAction : Function0<Unit?> {
  /**
   * This class captures nothing, so every call runs the same handler.
   */
  override fun invoke() {
    BillsRecurringActivity.untilCancelled()
  }
}
