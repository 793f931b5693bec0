package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The captured layout is separate from the sheetLayout passed at call time.
 */
class AccountsWalletsPickerSheetAction(val accounts: List<*>, val activity: AccountsWalletsActivity, val selected: List<*>, val title: String, val hint: String, val onPicked: (Any?) -> Any?, val layout: LinearLayout) : (Any?, Any?) -> Any? {
    override fun invoke(sheetLayout: Any?, sheet: Any?): Any? {
        // Both casts throw if a null or mistyped sheet layout or dialog is passed.
        return AccountsWalletsActivity.fillAccountPicker(accounts, activity, selected, title, hint, onPicked, layout, sheetLayout as LinearLayout, sheet as BottomSheetDialog)
    }
}
