package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Holds only the dialog. The click passes no other state along.
 */
class InvoiceEditActivityLambda36(
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`openItemSheet$lambda$116$lambda$115`(dialog, view)
}
