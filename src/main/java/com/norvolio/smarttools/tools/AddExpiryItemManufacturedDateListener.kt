/*
 * Passes the date chosen in a DatePickerDialog, along with the picker, to manufacturedDateSet on
 * the held activity.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker

class AddExpiryItemManufacturedDateListener(@JvmField val activity: AddExpiryItemActivity) : DatePickerDialog.OnDateSetListener {
    /**
     * DatePickerDialog reports month zero-based, and it is forwarded as received.
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        AddExpiryItemActivity.manufacturedDateSet(activity, picker, year, month, dayOfMonth)
    }
}
