package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Passes the dialog and action to goalMenuLambda80, returning its result.
 */
class SavingsGoalsActivityExternalSyntheticLambda6(
    val dialog: BottomSheetDialog,
    val action: Function0<Unit>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return SavingsGoalsActivity.goalMenuLambda80(this.dialog, this.action)
    }
}
