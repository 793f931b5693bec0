/*
 * Bridges a time picker's result to TractorMilkActivity.startTimeSet together with the captured
 * row, the second select row and the text view.
 */
package com.norvolio.smarttools.tools

import android.app.TimePickerDialog
import android.widget.TextView
import android.widget.TimePicker
import com.norvolio.smarttools.ui.BaseToolActivity

class TractorMilkStartTimeSetListener(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val otherRow: BaseToolActivity.SelectRow, val view: TextView) : TimePickerDialog.OnTimeSetListener {
    /**
     * hourOfDay runs 0 to 23 and minute 0 to 59, as Android's time picker reports them.
     */
    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        TractorMilkActivity.startTimeSet(activity, row, otherRow, view, picker, hourOfDay, minute)
    }
}
