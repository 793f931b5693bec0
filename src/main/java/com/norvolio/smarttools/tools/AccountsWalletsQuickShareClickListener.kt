package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ui.SheetField

/**
 * available and percent are fixed when the listener is made, not read at click time.
 */
class AccountsWalletsQuickShareClickListener(val amountField: SheetField, val currency: String, val activity: AccountsWalletsActivity, val available: Long, val percent: Long) : View.OnClickListener {
    override fun onClick(view: View) {
        AccountsWalletsActivity.fillQuickShare(amountField, currency, activity, available, percent, view)
    }
}
