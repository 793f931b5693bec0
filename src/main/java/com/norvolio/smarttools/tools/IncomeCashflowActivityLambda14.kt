package com.norvolio.smarttools.tools

import android.view.View

/**
 * Click listener forwarding the clicked view to the activity's recent-income handler.
 */
class IncomeCashflowActivityLambda14(
    val activity: IncomeCashflowActivity,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.renderRecentIncomeLambda73(view)
}
