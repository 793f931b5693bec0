/*
 * Two-argument callback that receives the layout and dialog of a bottom sheet as it is built and
 * forwards them, after the captured field and activity, to the cost sheet filler.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.fillCostSheet] with the field and activity captured. */
class AddExpiryItemCostSheetAction(
  @JvmField val field: SheetField,
  @JvmField val activity: AddExpiryItemActivity,
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
  override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog) =
    AddExpiryItemActivity.fillCostSheet(field, activity, layout, dialog)
}
