package com.norvolio.smarttools.tools

class AccountsWalletsActivityLambda15(val activity: AccountsWalletsActivity) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // A null or non-String value makes this cast throw.
        return AccountsWalletsActivity.`renderTransfer$lambda$98`(activity, value as String)
    }
}
