package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * onPicked is a Function1<*, *>, so this class fixes neither its argument nor its result type.
 */
class BillsRecurringCategoryGridDrawAction(
    val layout: LinearLayout,
    val activity: BillsRecurringActivity,
    val ref: Ref.ObjectRef<*>,
    val onPicked: Function1<*, *>,
    val dialog: BottomSheetDialog,
    val otherRef: Ref.ObjectRef<*>
) : () -> Any {
    override fun invoke(): Any = BillsRecurringActivity.drawCategoryGrid(layout, activity, ref, onPicked, dialog, otherRef)
}
