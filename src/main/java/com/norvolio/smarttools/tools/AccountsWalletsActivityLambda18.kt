package com.norvolio.smarttools.tools

import android.view.View

/**
 * Forwards the clicked view with the activity; it holds no other state.
 */
class AccountsWalletsActivityLambda18(val activity: AccountsWalletsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.`renderRecentActivity$lambda$73$lambda$72`(activity, view)
    }
}
