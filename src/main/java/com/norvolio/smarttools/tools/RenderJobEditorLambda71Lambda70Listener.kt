package com.norvolio.smarttools.tools

import android.app.TimePickerDialog
import android.widget.TextView
import android.widget.TimePicker
import com.norvolio.smarttools.ui.BaseToolActivity

class RenderJobEditorLambda71Lambda70Listener(val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val otherRow: BaseToolActivity.SelectRow, val view: TextView) : TimePickerDialog.OnTimeSetListener {
    /**
     * hourOfDay is 0–23 whether the dialog shows 12- or 24-hour time; minute is 0–59.
     */
    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        TractorMilkActivity.renderJobEditorLambda71Lambda70(activity, row, otherRow, view, picker, hourOfDay, minute)
    }
}
