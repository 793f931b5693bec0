package com.norvolio.smarttools.tools

import android.view.View

/**
 * Forwards the clicked view together with the accounts list captured at construction.
 */
class AccountsWalletsActivityLambda1(val activity: AccountsWalletsActivity, val accounts: List<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.`renderAccounts$lambda$9$lambda$8`(activity, accounts, view)
    }
}
