/*
 * Bundles the activity, a sheet field and its bottom-sheet dialog into a no-argument callback, so
 * a save tap can reach all three later.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.batchSaveClicked] with the activity and field captured. */
class AddExpiryItemBatchSaveAction(
  @JvmField val activity: AddExpiryItemActivity,
  @JvmField val field: SheetField,
  @JvmField val dialog: BottomSheetDialog,
) : Function0<Unit> {
  override fun invoke() = AddExpiryItemActivity.batchSaveClicked(activity, field, dialog)
}
