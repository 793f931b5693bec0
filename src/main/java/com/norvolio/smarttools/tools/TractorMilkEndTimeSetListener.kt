/*
 * Bridges a time picker's result to TractorMilkActivity.endTimeSet, passing along the captured
 * row, both number fields and the text view.
 */
package com.norvolio.smarttools.tools

import android.app.TimePickerDialog
import android.widget.TextView
import android.widget.TimePicker
import com.norvolio.smarttools.ui.BaseToolActivity

class TractorMilkEndTimeSetListener(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val field: BaseToolActivity.NumField, val otherField: BaseToolActivity.NumField, val view: TextView) : TimePickerDialog.OnTimeSetListener {
    /**
     * hourOfDay is on the 24-hour scale, 0 to 23, whatever the picker's display mode.
     */
    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        TractorMilkActivity.endTimeSet(activity, row, field, otherField, view, picker, hourOfDay, minute)
    }
}
