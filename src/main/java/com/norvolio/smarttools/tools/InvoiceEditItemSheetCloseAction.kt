/*
 * Callback with no arguments that passes the stored bottom sheet dialog to
 * InvoiceEditActivity.itemSheetClose.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

class InvoiceEditItemSheetCloseAction(
    @JvmField val dialog: BottomSheetDialog
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.itemSheetClose(dialog)
}
