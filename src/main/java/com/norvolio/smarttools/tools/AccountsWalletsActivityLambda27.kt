package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * Bound to one dialog and account; invoking it forwards both unchanged.
 */
class AccountsWalletsActivityLambda27(val dialog: BottomSheetDialog, val activity: AccountsWalletsActivity, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.`accountMenu$lambda$91$lambda$85`(dialog, activity, account)
    }
}
