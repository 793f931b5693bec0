package com.norvolio.smarttools.tools

class AccountsWalletsActivityLambda14(val activity: AccountsWalletsActivity) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value must be a String; anything else throws here.
        return AccountsWalletsActivity.`renderTransfer$lambda$96`(activity, value as String)
    }
}
