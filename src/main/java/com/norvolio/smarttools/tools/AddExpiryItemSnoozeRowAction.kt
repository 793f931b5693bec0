package com.norvolio.smarttools.tools

/**
 * Same shape as the neighbouring reminder-card callback, but it calls a different handler.
 */
class AddExpiryItemSnoozeRowAction(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.snoozeRowClicked(activity)
    }
}
