package com.norvolio.smarttools.tools

import android.net.Uri
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

class BillsRecurringNameFromCategoryAction(
    val choice: Ref.ObjectRef<String>,
    val field: SheetField,
    val activity: BillsRecurringActivity,
    val picked: Ref.ObjectRef<Uri?>
) : (Any?) -> Unit {
  /**
   * A null p1 passes the Int? cast, but any other non-Int value throws. choice and picked are
   * mutable Ref cells shared with every other holder.
   */
  override fun invoke(p1: Any?) {
    BillsRecurringActivity.nameFromCategory(choice, field, activity, picked, p1 as Int?)
  }
}
