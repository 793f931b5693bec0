package com.norvolio.smarttools.tools

import android.net.Uri

/**
 * The uri may be null; it is captured once and forwarded without any check.
 */
class AddExpiryItemRewardedPhotoAction(@JvmField val activity: AddExpiryItemActivity, @JvmField val uri: Uri?) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.photoRewarded(activity, uri)
    }
}
