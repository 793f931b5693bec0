package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ui.SheetField

/**
 * fromId and toId are fixed when the listener is made, not read at click time.
 */
class AccountsWalletsQuickShareClickListener(val fromField: SheetField, val label: String, val activity: AccountsWalletsActivity, val fromId: Long, val toId: Long) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.fillQuickShare(fromField, label, activity, fromId, toId, view)
    }
}
