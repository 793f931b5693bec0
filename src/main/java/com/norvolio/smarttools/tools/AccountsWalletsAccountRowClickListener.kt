/*
 * Click listener for an account row that forwards the clicked view, the activity and its bound
 * account to AccountsWalletsActivity.openAccountMenu.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Account

class AccountsWalletsAccountRowClickListener(val activity: AccountsWalletsActivity, val account: Account) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.openAccountMenu(activity, account, view)
    }
}
