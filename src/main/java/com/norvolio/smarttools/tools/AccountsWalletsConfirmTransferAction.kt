/*
 * Keeps every value for one transfer (amount, memo, source, target, currency, sheet dialog) and,
 * when invoked, hands them all to AccountsWalletsActivity.confirmTransfer.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * The values are fixed at construction, so later edits on screen do not change a transfer already
 * bound here.
 */
class AccountsWalletsConfirmTransferAction(val activity: AccountsWalletsActivity, val amount: Long, val memo: String, val from: Account, val to: Account, val currency: String, val dialog: BottomSheetDialog) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.confirmTransfer(activity, amount, memo, from, to, currency, dialog)
    }
}
