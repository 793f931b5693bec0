package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Calls [AddExpiryItemActivity.fillSnoozeSheet] with the items and activity captured. */
class AddExpiryItemSnoozeSheetAction(
  @JvmField val items: List<*>,
  @JvmField val activity: AddExpiryItemActivity,
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
  /**
   * The items list is kept as the reference given, and its element type is not checked here.
   */
  override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog) =
    AddExpiryItemActivity.fillSnoozeSheet(items, activity, layout, dialog)
}
