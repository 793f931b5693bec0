package com.norvolio.smarttools.tools

import android.view.View

/**
 * Only the activity is captured; the clicked view is passed through.
 */
class BillsRecurringListAddClickListener(val activity: BillsRecurringActivity) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.addFromList(activity, v)
}
