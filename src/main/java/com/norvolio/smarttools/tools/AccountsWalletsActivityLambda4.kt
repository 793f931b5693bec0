package com.norvolio.smarttools.tools

import android.view.View

/**
 * Holds only the activity; the clicked view is passed along too.
 */
class AccountsWalletsActivityLambda4(val activity: AccountsWalletsActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.`dashedAdd$lambda$50$lambda$49`(activity, view)
    }
}
