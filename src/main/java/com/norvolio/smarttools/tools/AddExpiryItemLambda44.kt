package com.norvolio.smarttools.tools

/**
 * Forwards only the activity; whatever else the handler needs must come from it.
 */
class AddExpiryItemLambda44(@JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.`renderPhotoSection$lambda$136`(activity)
    }
}
