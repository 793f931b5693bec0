/*
 * Packs the account list and activity into a function value that
 * AccountsWalletsActivity.fillManageSheet runs when invoked.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

class AccountsWalletsManageSheetAction(private val list: MutableList<Account>, private val activity: AccountsWalletsActivity) :
    (LinearLayout, BottomSheetDialog) -> Unit {

    /**
     * The caller supplies the sheet's layout and dialog at invoke time.
     */
    override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog) {
        AccountsWalletsActivity.fillManageSheet(list, activity, layout, dialog)
    }
}
