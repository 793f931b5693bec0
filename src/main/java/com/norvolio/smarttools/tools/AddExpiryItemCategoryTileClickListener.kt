/*
 * Routes a tile click to the activity together with the category bound at construction, so each
 * tile needs its own listener instance.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.xp.XCategory

/** Calls [AddExpiryItemActivity.categoryTileClicked] with the category and activity captured. */
class AddExpiryItemCategoryTileClickListener(
  @JvmField val category: XCategory,
  @JvmField val activity: AddExpiryItemActivity,
) : View.OnClickListener {
  override fun onClick(view: View) = AddExpiryItemActivity.categoryTileClicked(category, activity, view)
}
