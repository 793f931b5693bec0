package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Calls [AddExpiryItemActivity.snoozeChoiceClicked] with the activity captured. */
class AddExpiryItemSnoozeChoiceAction(
  @JvmField val activity: AddExpiryItemActivity,
  @JvmField val index: Int,
  @JvmField val dialog: BottomSheetDialog,
) : Function0<Unit> {
  /**
   * The index is copied in at construction, so each instance keeps its own position value.
   */
  override fun invoke() =
    AddExpiryItemActivity.snoozeChoiceClicked(activity, index, dialog)
}
