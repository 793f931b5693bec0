/*
 * No-argument callback returning whatever the activity's item-id reader gives back, typed as Any?.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemItemIdAction(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.readItemId(activity)
    }
}
