package com.norvolio.smarttools.tools

import android.view.View

/**
 * Each click passes the captured activity and the clicked view to the static handler.
 */
class BillsRecurringEmptyAddClickListener(val activity: BillsRecurringActivity) :
    View.OnClickListener {
  override fun onClick(v: View) {
    BillsRecurringActivity.addFromEmptyList(activity, v)
  }
}
