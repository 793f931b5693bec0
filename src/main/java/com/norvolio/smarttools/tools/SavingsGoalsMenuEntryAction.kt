package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Passes the dialog and action to runMenuEntry, returning its result.
 */
class SavingsGoalsMenuEntryAction(
    val dialog: BottomSheetDialog,
    val action: Function0<Unit>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return SavingsGoalsActivity.runMenuEntry(this.dialog, this.action)
    }
}
