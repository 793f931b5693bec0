package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * ref is a shared mutable box. Writes made through it by any holder are visible at click time.
 */
class InvoiceEditActivityLambda10(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val ref: Ref.BooleanRef,
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`showTemplateRewardSheet$lambda$183$lambda$182`(activity, ref, dialog, view)
}
