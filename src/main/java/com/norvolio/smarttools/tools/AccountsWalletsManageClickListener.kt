package com.norvolio.smarttools.tools

import android.view.View

/**
 * Forwards the clicked view together with the accounts list captured at construction.
 */
class AccountsWalletsManageClickListener(val activity: AccountsWalletsActivity, val accounts: List<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.openManageSheet(activity, accounts, view)
    }
}
