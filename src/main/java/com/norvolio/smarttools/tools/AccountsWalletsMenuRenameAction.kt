/*
 * A sheet menu action that hands its dialog, activity and account to
 * AccountsWalletsActivity.renameFromMenu and returns that call's result.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * Each instance is bound to one account and one dialog.
 */
class AccountsWalletsMenuRenameAction(val dialog: BottomSheetDialog, val activity: AccountsWalletsActivity, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.renameFromMenu(dialog, activity, account)
    }
}
