/*
 * Relays a date picker's choice, plus the captured one-argument function, to
 * TractorMilkActivity.dateSet.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker

class TractorMilkDateSetListener(val function: Function1<Any, Unit>) : DatePickerDialog.OnDateSetListener {
    /**
     * Android passes month zero-based, so January arrives as 0.
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        TractorMilkActivity.dateSet(function, picker, year, month, dayOfMonth)
    }
}
