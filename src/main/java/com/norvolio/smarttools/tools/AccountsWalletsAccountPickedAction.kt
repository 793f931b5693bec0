/*
 * A no-argument callback that hands its stored dialog, onPicked callback and account to
 * AccountsWalletsActivity.pickAccount and returns that result.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

class AccountsWalletsAccountPickedAction(val dialog: BottomSheetDialog, val onPicked: (Any?) -> Any?, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.pickAccount(dialog, onPicked, account)
    }
}
