/*
 * Binds a bottom sheet dialog and activity into a no-argument function that calls
 * AccountsWalletsActivity.addFromManageSheet when invoked.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class ManageSheetDismissAction(private val dialog: BottomSheetDialog, private val activity: AccountsWalletsActivity) :
    () -> Unit {

    override fun invoke() {
        AccountsWalletsActivity.addFromManageSheet(dialog, activity)
    }
}
