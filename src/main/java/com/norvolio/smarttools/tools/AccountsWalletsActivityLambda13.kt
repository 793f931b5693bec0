package com.norvolio.smarttools.tools

import android.view.View

/**
 * Holds only the activity; the clicked view is forwarded as is.
 */
class AccountsWalletsActivityLambda13(val activity: AccountsWalletsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.`renderTransfer$lambda$92`(activity, view)
    }
}
