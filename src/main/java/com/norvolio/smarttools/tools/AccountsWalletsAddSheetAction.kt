package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Holds the same typeRef and redrawRef boxes given to other callbacks, so their contents are read at
 * call time, not creation.
 */
class AccountsWalletsAddSheetAction(val typeRef: Ref.ObjectRef<*>, val layout: LinearLayout, val nameField: SheetField, val balanceField: SheetField, val activity: AccountsWalletsActivity, val redrawRef: Ref.ObjectRef<*>, val currency: String) : (Any?, Any?) -> Any? {
    override fun invoke(sheetLayout: Any?, sheet: Any?): Any? {
        return AccountsWalletsActivity.fillAddSheet(typeRef, layout, nameField, balanceField, activity, redrawRef, currency, sheetLayout as LinearLayout, sheet as BottomSheetDialog)
    }
}
