/*
 * Bundles the activity, a sheet field and its bottom-sheet dialog into a no-argument callback that
 * forwards all three to the cost save handler.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.costSaveClicked] with the activity and field captured. */
class AddExpiryItemCostSaveAction(
  @JvmField val activity: AddExpiryItemActivity,
  @JvmField val field: SheetField,
  @JvmField val dialog: BottomSheetDialog,
) : Function0<Unit> {
  override fun invoke() = AddExpiryItemActivity.costSaveClicked(activity, field, dialog)
}
