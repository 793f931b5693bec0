/*
 * No-argument callback that forwards to the activity's custom lead chip handler, returning its
 * result.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemCustomLeadChipAction(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.customLeadChipClicked(activity)
    }
}
