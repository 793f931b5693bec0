/*
 * No-argument callback that passes the activity and an index fixed at construction to the quick
 * expiry handler.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemQuickExpiryAction(@JvmField val activity: AddExpiryItemActivity, @JvmField val index: Int) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.quickExpiryClicked(activity, index)
    }
}
