/*
 * Builds a rename sheet: when invoked with the sheet's layout and dialog, it casts them and passes
 * them, with the stored name field, activity and account, to
 * AccountsWalletsActivity.fillRenameSheet.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account
import com.norvolio.smarttools.ui.SheetField

class AccountsWalletsRenameSheetAction(val nameField: SheetField, val activity: AccountsWalletsActivity, val account: Account) : (Any?, Any?) -> Any? {
    override fun invoke(sheetLayout: Any?, sheet: Any?): Any? {
        // The casts throw on null or a wrong type.
        return AccountsWalletsActivity.fillRenameSheet(nameField, activity, account, sheetLayout as LinearLayout, sheet as BottomSheetDialog)
    }
}
