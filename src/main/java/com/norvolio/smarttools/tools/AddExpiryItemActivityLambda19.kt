package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ui.SheetField

/** Calls [AddExpiryItemActivity.editCost] with the activity and field captured. */
class AddExpiryItemActivityLambda19(
  @JvmField val activity: AddExpiryItemActivity,
  @JvmField val field: SheetField,
  @JvmField val dialog: BottomSheetDialog,
) : Function0<Unit> {
  /**
   * The activity, field and dialog are fixed when built, and every invoke passes them in that
   * order.
   */
  override fun invoke() = AddExpiryItemActivity.editCostLambda121Lambda119(activity, field, dialog)
}
