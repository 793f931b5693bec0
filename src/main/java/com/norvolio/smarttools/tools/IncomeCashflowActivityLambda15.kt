package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.IncomeSource

/**
 * Row click listener bound to one source and a currency string.
 */
class IncomeCashflowActivityLambda15(
    val source: IncomeSource,
    val activity: IncomeCashflowActivity,
    val currency: String,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.sourceRowLambda105(source, currency, view)
}
