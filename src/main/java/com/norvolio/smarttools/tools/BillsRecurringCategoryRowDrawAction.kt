package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * ref and otherRef share a type, so swapping them when forwarding would still compile.
 */
class BillsRecurringCategoryRowDrawAction(
    val layout: LinearLayout,
    val activity: BillsRecurringActivity,
    val ref: Ref.ObjectRef<*>,
    val field: SheetField,
    val otherRef: Ref.ObjectRef<*>
) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.drawCategoryRow(layout, activity, ref, field, otherRef)
}
