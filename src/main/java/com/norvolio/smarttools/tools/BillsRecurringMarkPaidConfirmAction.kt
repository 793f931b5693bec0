package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Bill
import com.norvolio.smarttools.ui.SheetField
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Seven values forwarded positionally; text is a fixed String, while ref stays a shared mutable
 * holder.
 */
class BillsRecurringMarkPaidConfirmAction(
    val field: SheetField,
    val text: String,
    val activity: BillsRecurringActivity,
    val dialog: BottomSheetDialog,
    val bill: Bill,
    val state: BillsRecurringActivity.State,
    val ref: Ref.ObjectRef<*>
) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.recordPayment(field, text, activity, dialog, bill, state, ref)
}
