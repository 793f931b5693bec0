/*
 * Click handler holding the activity, a shared Boolean box and a dialog; a click passes these and
 * the view to InvoiceEditActivity.watchRewardClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class InvoiceEditWatchRewardClickListener(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val ref: Ref.BooleanRef,
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.watchRewardClick(activity, ref, dialog, view)
}
