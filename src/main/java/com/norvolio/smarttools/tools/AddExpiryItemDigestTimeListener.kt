/*
 * Adapts the platform time picker's result into a call on the activity, passing the picker view,
 * hour and minute through unchanged.
 */
package com.norvolio.smarttools.tools

import android.app.TimePickerDialog
import android.widget.TimePicker

/** Calls [AddExpiryItemActivity.digestTimeSet] with the activity captured. */
class AddExpiryItemDigestTimeListener(
  @JvmField val activity: AddExpiryItemActivity,
) : TimePickerDialog.OnTimeSetListener {
  override fun onTimeSet(view: TimePicker, hour: Int, minute: Int) =
    AddExpiryItemActivity.digestTimeSet(activity, view, hour, minute)
}
