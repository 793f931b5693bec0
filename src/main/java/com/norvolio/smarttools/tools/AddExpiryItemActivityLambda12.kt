package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker

/** Calls [AddExpiryItemActivity.renderDetails] with the activity captured. */
class AddExpiryItemActivityLambda12(
  @JvmField val activity: AddExpiryItemActivity,
) : DatePickerDialog.OnDateSetListener {
  /**
   * DatePickerDialog reports month zero-based, 0 for January and 11 for December, and it is passed
   * on unadjusted.
   */
  override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) =
    AddExpiryItemActivity.renderDetailsLambda53Lambda52(activity, view, year, month, dayOfMonth)
}
