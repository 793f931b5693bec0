package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Bill
import com.norvolio.smarttools.ex.CatChoice
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * This parameter order differs from BillsRecurringEditorSheetAction and must match this handler.
 * nameValue, noteValue and frequencyValue share a type, as do amountValue and dueValue, so a swap
 * compiles but mixes values.
 */
class BillsRecurringSaveBillAction(
    val nameField: SheetField,
    val amountField: SheetField,
    val title: String,
    val activity: BillsRecurringActivity,
    val subtitle: String,
    val nameValue: Ref.ObjectRef<String>,
    val bill: Bill,
    val amountValue: Ref.ObjectRef<Long?>,
    val dueValue: Ref.ObjectRef<Long?>,
    val noteValue: Ref.ObjectRef<String>,
    val stampValue: Ref.LongRef,
    val dayValue: Ref.IntRef,
    val categoryValue: Ref.ObjectRef<CatChoice?>,
    val flagValue: Ref.BooleanRef,
    val noteField: SheetField,
    val frequencyValue: Ref.ObjectRef<String>,
    val dialog: BottomSheetDialog
) : () -> Unit {
  /**
   * This callback takes no arguments; all state arrives through the captured fields.
   */
  override fun invoke() {
    BillsRecurringActivity.saveBill(
        nameField, amountField, title, activity, subtitle, nameValue, bill, amountValue, dueValue, noteValue,
        stampValue, dayValue, categoryValue, flagValue, noteField, frequencyValue, dialog)
  }
}
