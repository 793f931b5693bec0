/*
 * Two-argument callback given the layout and dialog of a bottom sheet as it is built; it forwards
 * them, after the captured field and activity, to the custom lead sheet filler.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.fillCustomLeadSheet] with the field and activity captured. */
class AddExpiryItemCustomLeadSheetAction(
  @JvmField val field: SheetField,
  @JvmField val activity: AddExpiryItemActivity,
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
  override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog) =
    AddExpiryItemActivity.fillCustomLeadSheet(field, activity, layout, dialog)
}
