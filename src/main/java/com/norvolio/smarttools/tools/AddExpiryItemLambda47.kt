package com.norvolio.smarttools.tools

/**
 * Produces the itemId delegate's value from the activity captured here.
 */
class AddExpiryItemLambda47(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.`itemId_delegate$lambda$1`(activity)
    }
}
