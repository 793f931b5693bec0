/*
 * Holds an activity and an account, and when called with a sheet's layout and dialog passes all
 * four to AccountsWalletsActivity.fillAccountMenu.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account

class AccountsWalletsAccountMenuSheetAction(val activity: AccountsWalletsActivity, val account: Account) : (Any?, Any?) -> Any? {
    override fun invoke(sheetLayout: Any?, sheet: Any?): Any? {
        // Both arguments are cast without checks, so a null or a different type throws here
        // instead of reaching fillAccountMenu.
        return AccountsWalletsActivity.fillAccountMenu(activity, account, sheetLayout as LinearLayout, sheet as BottomSheetDialog)
    }
}
