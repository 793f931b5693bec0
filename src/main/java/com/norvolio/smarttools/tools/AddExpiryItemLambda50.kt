package com.norvolio.smarttools.tools

/**
 * Forwards the activity to a photo-section handler and returns that handler's result.
 */
class AddExpiryItemLambda50(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.`renderPhotoSection$lambda$137`(activity)
    }
}
