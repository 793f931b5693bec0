/*
 * No-argument callback that forwards to the activity's recurrence row handler, returning its
 * result.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemRecurRowAction(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.recurRowClicked(activity)
    }
}
