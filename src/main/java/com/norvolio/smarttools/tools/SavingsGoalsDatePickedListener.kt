package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

class SavingsGoalsDatePickedListener : DatePickerDialog.OnDateSetListener {
    val objectRef: Ref.ObjectRef<*>
    val sheetField: SheetField
    val savingsGoalsActivity: SavingsGoalsActivity

    constructor(objectRef: Ref.ObjectRef<*>, sheetField: SheetField, savingsGoalsActivity: SavingsGoalsActivity) {
        this.objectRef = objectRef
        this.sheetField = sheetField
        this.savingsGoalsActivity = savingsGoalsActivity
    }

    /**
     * DatePickerDialog reports month as 0 to 11, so March arrives as 2. The month is forwarded
     * unchanged, and any adjustment happens in the target.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        SavingsGoalsActivity.datePicked(this.objectRef, this.sheetField, this.savingsGoalsActivity, datePicker, year, month, dayOfMonth)
    }
}
