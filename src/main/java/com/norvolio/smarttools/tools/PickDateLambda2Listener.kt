package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker

class PickDateLambda2Listener(val function: Function1<Any, Unit>) : DatePickerDialog.OnDateSetListener {
    /**
     * Android's month is zero-based: January arrives as 0, December as 11.
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        TractorMilkActivity.pickDateLambda2(function, picker, year, month, dayOfMonth)
    }
}
