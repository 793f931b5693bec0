package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ui.SheetField

/**
 * fromId and toId are fixed when the listener is made, not read at click time.
 */
class AccountsWalletsActivityLambda16(val fromField: SheetField, val label: String, val activity: AccountsWalletsActivity, val fromId: Long, val toId: Long) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.`renderTransfer$lambda$106$lambda$104$lambda$103`(fromField, label, activity, fromId, toId, view)
    }
}
