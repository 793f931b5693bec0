package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The index and bottom sheet are captured at construction, and each call forwards them with the
 * activity.
 */
class AddExpiryItemLambda9(@JvmField val activity: AddExpiryItemActivity, @JvmField val index: Int, @JvmField val dialog: BottomSheetDialog) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.`pickRecur$lambda$110$lambda$109$lambda$107`(activity, index, dialog)
    }
}
