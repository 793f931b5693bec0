package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * month is zero-based as delivered by the date dialog, e.g. December is 11; forwarded unchanged.
 */
class BillsRecurringFirstDueSetListener(val ref: Ref.ObjectRef<*>, val textView: TextView, val activity: BillsRecurringActivity) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) = BillsRecurringActivity.firstDueSet(ref, textView, activity, picker, year, month, dayOfMonth)
}
