/*
 * Forwards each click, with the clicked view, to the activity's add-income handler.
 */
package com.norvolio.smarttools.tools

import android.view.View

class IncomeCashflowAddIncomeClickListener(
    val activity: IncomeCashflowActivity,
) : View.OnClickListener {
    override fun onClick(view: View?) = activity.cashflowAddIncome(view)
}
