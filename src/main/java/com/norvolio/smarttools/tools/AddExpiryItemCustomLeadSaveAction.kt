/*
 * Bundles a sheet field, the activity and its bottom-sheet dialog into a no-argument callback for
 * the custom lead save handler, keeping the argument order that handler expects.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.customLeadSaveClicked] with the activity and field captured. */
class AddExpiryItemCustomLeadSaveAction(
  @JvmField val field: SheetField,
  @JvmField val activity: AddExpiryItemActivity,
  @JvmField val dialog: BottomSheetDialog,
) : Function0<Unit> {
  override fun invoke() =
    AddExpiryItemActivity.customLeadSaveClicked(field, activity, dialog)
}
