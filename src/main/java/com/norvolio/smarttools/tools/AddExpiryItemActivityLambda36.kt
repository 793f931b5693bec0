package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.xp.XCategory

/** Calls [AddExpiryItemActivity.categoryTile] with the category and activity captured. */
class AddExpiryItemActivityLambda36(
  @JvmField val category: XCategory,
  @JvmField val activity: AddExpiryItemActivity,
) : View.OnClickListener {
  /**
   * Each listener holds its own category, so a click passes that category and the view.
   */
  override fun onClick(view: View) = AddExpiryItemActivity.categoryTileLambda32Lambda31(category, activity, view)
}
