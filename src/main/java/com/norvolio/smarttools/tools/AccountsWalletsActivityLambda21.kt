package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.Account

/**
 * Forwards the captured account and the pressed button index which unchanged.
 */
class AccountsWalletsActivityLambda21(val activity: AccountsWalletsActivity, val account: Account) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        AccountsWalletsActivity.`confirmDelete$lambda$167`(activity, account, dialog, which)
    }
}
