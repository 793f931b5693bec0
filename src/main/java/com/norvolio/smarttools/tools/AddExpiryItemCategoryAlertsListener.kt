/*
 * Turns a checkbox-style toggle into a call on the activity, adding the category fixed at
 * construction before the button and its new checked state.
 */
package com.norvolio.smarttools.tools

import android.widget.CompoundButton
import com.norvolio.smarttools.xp.XCategory

/** Calls [AddExpiryItemActivity.categoryAlertsToggled] with the activity and category captured. */
class AddExpiryItemCategoryAlertsListener(
  @JvmField val activity: AddExpiryItemActivity,
  @JvmField val category: XCategory,
) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton, on: Boolean) =
    AddExpiryItemActivity.categoryAlertsToggled(activity, category, button, on)
}
