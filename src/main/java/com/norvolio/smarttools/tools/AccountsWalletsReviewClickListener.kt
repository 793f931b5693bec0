package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ui.SheetField

/**
 * Both sides' fields and account lists reach a single callee from one click.
 */
class AccountsWalletsReviewClickListener(val amountField: SheetField, val currency: String, val activity: AccountsWalletsActivity, val fromAccounts: List<*>, val noteField: SheetField, val toAccounts: List<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.reviewIfValid(amountField, currency, activity, fromAccounts, noteField, toAccounts, view)
    }
}
