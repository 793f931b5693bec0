package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * typeRef is a box, not a value, so the callee sees whatever was stored in it before this runs.
 */
class AccountsWalletsSaveAccountAction(val nameField: SheetField, val activity: AccountsWalletsActivity, val typeRef: Ref.ObjectRef<*>, val balanceField: SheetField, val currency: String, val dialog: BottomSheetDialog) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.saveNewAccount(nameField, activity, typeRef, balanceField, currency, dialog)
    }
}
