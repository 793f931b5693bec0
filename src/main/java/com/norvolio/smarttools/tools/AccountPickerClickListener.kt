/*
 * Forwards clicks to AccountsWalletsActivity.openAccountPicker with the picker state captured at
 * construction, plus the clicked view.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.widget.LinearLayout
import com.norvolio.smarttools.ex.Account

class AccountPickerClickListener(
    private val activity: AccountsWalletsActivity,
    private val accounts: MutableList<Account>,
    private val tempList: MutableList<Account>,
    private val searchQueryLast: String,
    private val accountType: String,
    private val accountPickerListener: (Account) -> Unit,
    private val pickerContent: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The lists are shared references, so any changes to them carry over between clicks, while
        // searchQueryLast stays the value given at construction.
        AccountsWalletsActivity.openAccountPicker(
            activity,
            accounts,
            tempList,
            searchQueryLast,
            accountType,
            accountPickerListener,
            pickerContent,
            v
        )
    }

}
