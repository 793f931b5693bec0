/*
 * Bound to one Range value; each click passes that range and the clicked view to the activity.
 */
package com.norvolio.smarttools.tools

import android.view.View

class IncomeCashflowRangeChipClickListener(
    val activity: IncomeCashflowActivity,
    val range: IncomeCashflowActivity.Range,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.selectRange(range, view)
}
