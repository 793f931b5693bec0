/*
 * Click listener that passes its activity and the clicked view to
 * AccountsWalletsActivity.swapAccounts.
 */
package com.norvolio.smarttools.tools

import android.view.View

class AccountsWalletsSwapClickListener(val activity: AccountsWalletsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.swapAccounts(activity, view)
    }
}
