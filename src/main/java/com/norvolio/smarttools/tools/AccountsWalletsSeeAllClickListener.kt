/*
 * Click listener that forwards its activity and the clicked view to
 * AccountsWalletsActivity.openAllTransactions.
 */
package com.norvolio.smarttools.tools

import android.view.View

class AccountsWalletsSeeAllClickListener(val activity: AccountsWalletsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.openAllTransactions(activity, view)
    }
}
