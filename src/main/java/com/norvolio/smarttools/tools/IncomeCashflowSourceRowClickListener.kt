/*
 * Row click listener that fixes a source and a currency string at construction and forwards both
 * with the clicked view.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.IncomeSource

class IncomeCashflowSourceRowClickListener(
    val source: IncomeSource,
    val activity: IncomeCashflowActivity,
    val currency: String,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.sourceRowClick(source, currency, view)
}
