/*
 * No-argument callback for one option in a bottom sheet, passing the activity, that option's fixed
 * index and the sheet dialog to the handler.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class AddExpiryItemRecurChoiceAction(@JvmField val activity: AddExpiryItemActivity, @JvmField val index: Int, @JvmField val dialog: BottomSheetDialog) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.recurChoiceClicked(activity, index, dialog)
    }
}
