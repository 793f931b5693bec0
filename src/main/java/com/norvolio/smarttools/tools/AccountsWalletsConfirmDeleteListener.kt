/*
 * Dialog button listener that passes the account fixed at construction, with the dialog and
 * pressed button, to AccountsWalletsActivity.deleteConfirmed.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.Account

class AccountsWalletsConfirmDeleteListener(val activity: AccountsWalletsActivity, val account: Account) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The button code in which is handed on unchanged, so deleteConfirmed alone decides what
        // each button does.
        AccountsWalletsActivity.deleteConfirmed(activity, account, dialog, which)
    }
}
