package com.norvolio.smarttools.tools

class AccountsWalletsTargetPickedAction(val activity: AccountsWalletsActivity) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // A null or non-String value makes this cast throw.
        return AccountsWalletsActivity.setTarget(activity, value as String)
    }
}
