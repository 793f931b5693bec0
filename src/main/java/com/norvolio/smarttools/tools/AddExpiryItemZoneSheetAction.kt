package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Calls [AddExpiryItemActivity.fillZoneSheet] with the activity captured. */
class AddExpiryItemZoneSheetAction(
  @JvmField val activity: AddExpiryItemActivity,
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
  /**
   * Layout and dialog come from the caller on each call; only the activity is kept between calls.
   */
  override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog) =
    AddExpiryItemActivity.fillZoneSheet(activity, layout, dialog)
}
