/*
 * No-argument callback that forwards to the activity's forget-photo handler and returns its
 * result.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemForgetPhotoAction(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.forgetPhotoClicked(activity)
    }
}
