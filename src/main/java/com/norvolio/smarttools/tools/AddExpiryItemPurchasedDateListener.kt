/*
 * Adapts the platform date picker's result into a call on the activity, passing picker, year,
 * month and day unchanged, so the month stays zero-based.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.DatePicker

/** Calls [AddExpiryItemActivity.purchasedDateSet] with the activity captured. */
class AddExpiryItemPurchasedDateListener(
  @JvmField val activity: AddExpiryItemActivity,
) : DatePickerDialog.OnDateSetListener {
  override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) =
    AddExpiryItemActivity.purchasedDateSet(activity, view, year, month, dayOfMonth)
}
