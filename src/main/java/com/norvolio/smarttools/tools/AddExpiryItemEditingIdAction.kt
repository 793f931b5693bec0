/*
 * No-argument callback that returns whatever the activity's editing-id reader gives back, typed as
 * Any?.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemEditingIdAction(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.readEditingId(activity)
    }
}
