package com.norvolio.smarttools.tools

/**
 * The index is fixed when this is built, so every call forwards that same index.
 */
class AddExpiryItemLambda4(@JvmField val activity: AddExpiryItemActivity, @JvmField val index: Int) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.`renderDetails$lambda$62$lambda$61`(activity, index)
    }
}
