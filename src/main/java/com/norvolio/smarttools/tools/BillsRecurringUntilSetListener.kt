package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * month arrives zero-based from the date dialog, so March is 2; picker may be null.
 */
class BillsRecurringUntilSetListener(val longRef: Ref.LongRef, val textView: TextView, val activity: BillsRecurringActivity) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) = BillsRecurringActivity.untilSet(longRef, textView, activity, picker, year, month, dayOfMonth)
}
