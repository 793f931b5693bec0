package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * Forwards the captured dialog and account; no arguments are taken.
 */
class AccountsWalletsActivityLambda29(val dialog: BottomSheetDialog, val activity: AccountsWalletsActivity, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.`accountMenu$lambda$91$lambda$89`(dialog, activity, account)
    }
}
