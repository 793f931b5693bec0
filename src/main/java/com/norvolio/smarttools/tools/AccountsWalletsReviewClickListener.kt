package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ui.SheetField

/**
 * Both sides' fields and account lists reach a single callee from one click.
 */
class AccountsWalletsReviewClickListener(val fromField: SheetField, val label: String, val activity: AccountsWalletsActivity, val fromAccounts: List<*>, val toField: SheetField, val toAccounts: List<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.reviewIfValid(fromField, label, activity, fromAccounts, toField, toAccounts, view)
    }
}
