package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * Holds one dialog and one account, both set at construction.
 */
class AccountsWalletsActivityLambda28(val dialog: BottomSheetDialog, val activity: AccountsWalletsActivity, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.`accountMenu$lambda$91$lambda$87`(dialog, activity, account)
    }
}
