package com.norvolio.smarttools.tools

class BillsRecurringReminderCancelAction : Function0<Unit?> {
  /**
   * This class captures nothing and passes nothing to its handler.
   */
  override fun invoke() {
    BillsRecurringActivity.reminderCancelled()
  }
}
