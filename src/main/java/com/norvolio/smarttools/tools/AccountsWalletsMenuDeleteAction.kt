/*
 * A sheet menu action that passes its dialog, activity and account to
 * AccountsWalletsActivity.deleteFromMenu and returns that call's result.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * The dialog is stored so the forwarded call can act on the open sheet.
 */
class AccountsWalletsMenuDeleteAction(val dialog: BottomSheetDialog, val activity: AccountsWalletsActivity, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.deleteFromMenu(dialog, activity, account)
    }
}
