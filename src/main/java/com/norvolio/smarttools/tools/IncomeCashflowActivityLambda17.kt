package com.norvolio.smarttools.tools

import android.view.View

/**
 * Chip click listener bound to one Range value, passed through on click.
 */
class IncomeCashflowActivityLambda17(
    val activity: IncomeCashflowActivity,
    val range: IncomeCashflowActivity.Range,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.renderRangeChipsLambda36(range, view)
}
