/*
 * Binds a dialog, activity and one account into a no-argument function that runs
 * AccountsWalletsActivity.editFromManageSheet for that account when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

class ManageSheetEditAction(
    private val dialog: BottomSheetDialog,
    private val activity: AccountsWalletsActivity,
    private val account: Account
) :
    () -> Unit {

    override fun invoke() {
        AccountsWalletsActivity.editFromManageSheet(dialog, activity, account)
    }
}
