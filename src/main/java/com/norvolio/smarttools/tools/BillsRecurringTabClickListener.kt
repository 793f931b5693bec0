package com.norvolio.smarttools.tools

import android.view.View

/**
 * The tab is fixed at construction; every click passes this same tab.
 */
class BillsRecurringTabClickListener(val activity: BillsRecurringActivity, val tab: BillsRecurringActivity.Tab) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.selectTab(activity, tab, v)
}
