/*
 * No-argument callback that passes the sheet dialog and the source fixed at construction to the
 * activity's delete handler.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.IncomeSource

class IncomeCashflowMenuDeleteAction(
    val dialog: BottomSheetDialog,
    val activity: IncomeCashflowActivity,
    val source: IncomeSource,
) : () -> Any? {
    override fun invoke() = activity.menuDeleteSource(dialog, source)
}
