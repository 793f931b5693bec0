/*
 * Forwards each click, with the clicked view, to the activity's empty-state add handler.
 */
package com.norvolio.smarttools.tools

import android.view.View

class IncomeCashflowEmptyAddClickListener(
    val activity: IncomeCashflowActivity,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.emptyStateAddIncome(view)
}
