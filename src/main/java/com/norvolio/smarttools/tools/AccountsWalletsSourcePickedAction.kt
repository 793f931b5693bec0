package com.norvolio.smarttools.tools

class AccountsWalletsSourcePickedAction(val activity: AccountsWalletsActivity) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value must be a String; anything else throws here.
        return AccountsWalletsActivity.setSource(activity, value as String)
    }
}
