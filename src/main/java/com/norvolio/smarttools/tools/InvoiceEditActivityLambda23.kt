package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Captures only the dialog and holds no reference to the activity.
 */
class InvoiceEditActivityLambda23(
    @JvmField val dialog: BottomSheetDialog
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.`showTemplateRewardSheet$lambda$183$lambda$182$lambda$181`(dialog)
}
