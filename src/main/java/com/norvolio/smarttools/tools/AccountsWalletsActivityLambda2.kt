package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

/**
 * onPicked takes one untyped argument; the callee, not this class, decides what it receives.
 */
class AccountsWalletsActivityLambda2(val dialog: BottomSheetDialog, val onPicked: (Any?) -> Any?, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.`accountPicker$lambda$124$lambda$123$lambda$122$lambda$121$lambda$119`(dialog, onPicked, account)
    }
}
