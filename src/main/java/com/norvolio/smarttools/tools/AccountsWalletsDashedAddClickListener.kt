/*
 * Click listener that passes its activity and the clicked view to
 * AccountsWalletsActivity.addFromDashedTile.
 */
package com.norvolio.smarttools.tools

import android.view.View

class AccountsWalletsDashedAddClickListener(val activity: AccountsWalletsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.addFromDashedTile(activity, view)
    }
}
