/*
 * Dialog choice listener that forwards the bound account, the dialog and the chosen item index to
 * AccountsWalletsActivity.applyEditChoice.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.Account

class AccountsWalletsEditChoiceListener(val activity: AccountsWalletsActivity, val account: Account) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is passed through as received, so applyEditChoice maps indexes to actions.
        AccountsWalletsActivity.applyEditChoice(activity, account, dialog, which)
    }
}
