/*
 * Click handler bound only to a bottom sheet dialog, forwarding it and the clicked view to
 * InvoiceEditActivity.rewardLaterClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class InvoiceEditRewardLaterClickListener(
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.rewardLaterClick(dialog, view)
}
