package com.norvolio.smarttools.tools

class AccountsWalletsActivityLambda5(val activity: AccountsWalletsActivity) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value must be an Int; null or another type throws.
        return AccountsWalletsActivity.`render$lambda$0`(activity, value as Int)
    }
}
