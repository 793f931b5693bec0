package com.norvolio.smarttools.tools

class AccountsWalletsTabChangeAction(val activity: AccountsWalletsActivity) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value must be an Int; null or another type throws.
        return AccountsWalletsActivity.selectTab(activity, value as Int)
    }
}
