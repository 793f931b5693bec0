package com.norvolio.smarttools.tools

import android.view.View

/**
 * Holds only the activity; the view argument is forwarded as received.
 */
class BillsRecurringFinishedToggleListener(val activity: BillsRecurringActivity) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.toggleFinished(activity, v)
}
