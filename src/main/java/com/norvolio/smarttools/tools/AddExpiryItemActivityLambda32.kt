package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.editCost] with the field and activity captured. */
class AddExpiryItemActivityLambda32(
  @JvmField val field: SheetField,
  @JvmField val activity: AddExpiryItemActivity,
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
  /**
   * Field comes before activity, unlike the editCost forwarder that takes activity first; layout
   * and dialog arrive per call.
   */
  override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog) =
    AddExpiryItemActivity.editCostLambda121(field, activity, layout, dialog)
}
