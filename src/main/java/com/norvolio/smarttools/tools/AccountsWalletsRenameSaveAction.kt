/*
 * Save callback for a rename sheet, which forwards the name field, activity, dialog and account to
 * AccountsWalletsActivity.saveRename.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Account
import com.norvolio.smarttools.ui.SheetField

/**
 * The SheetField itself is kept, not its text, so saveRename reads whatever it holds at save time.
 */
class AccountsWalletsRenameSaveAction(val nameField: SheetField, val activity: AccountsWalletsActivity, val dialog: BottomSheetDialog, val account: Account) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.saveRename(nameField, activity, dialog, account)
    }
}
