package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Bill
import com.norvolio.smarttools.ex.CatChoice
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * The Ref cells hold the name, amount, day, due, note, stamp, category, flag and frequency values,
 * and every holder of the same cell sees changes.
 */
class BillsRecurringEditorSheetAction(
    val activity: BillsRecurringActivity,
    val nameField: SheetField,
    val nameValue: Ref.ObjectRef<String>,
    val amountField: SheetField,
    val amountValue: Ref.ObjectRef<Long?>,
    val dayValue: Ref.IntRef,
    val dueValue: Ref.ObjectRef<Long?>,
    val options: List<String>,
    val noteField: SheetField,
    val noteValue: Ref.ObjectRef<String>,
    val stampValue: Ref.LongRef,
    val categoryValue: Ref.ObjectRef<CatChoice?>,
    val flagValue: Ref.BooleanRef,
    val frequencyValue: Ref.ObjectRef<String>,
    val title: String,
    val subtitle: String,
    val bill: Bill
) : (Any?, Any?) -> Unit {
  /**
   * p1 is cast to LinearLayout and p2 to BottomSheetDialog, and either cast throws on a wrong
   * type. The three SheetFields share a type, so reordering them still compiles and mixes up the
   * fields.
   */
  override fun invoke(p1: Any?, p2: Any?) {
    BillsRecurringActivity.fillEditorSheet(
        activity, nameField, nameValue, amountField, amountValue, dayValue, dueValue, options, noteField,
        noteValue, stampValue, categoryValue, flagValue, frequencyValue, title, subtitle, bill,
        p1 as LinearLayout, p2 as BottomSheetDialog)
  }
}
