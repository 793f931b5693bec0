/*
 * Lets the batch bottom sheet be filled through a two-argument function. It keeps the field and
 * activity given at construction and adds the sheet's container and dialog when invoked.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

class AddExpiryItemBatchSheetAction(@JvmField val field: SheetField?, @JvmField val activity: AddExpiryItemActivity) : kotlin.jvm.functions.Function2<LinearLayout?, BottomSheetDialog?, Any?> {
    override operator fun invoke(container: LinearLayout?, dialog: BottomSheetDialog?): Any? {
        // The result of fillBatchSheet is returned unchanged, typed Any? to match Function2.
        return AddExpiryItemActivity.fillBatchSheet(field, activity, container, dialog)
    }
}
