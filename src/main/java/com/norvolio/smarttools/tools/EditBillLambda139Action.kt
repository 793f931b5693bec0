package com.norvolio.smarttools.tools

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * value cannot be null here; ref is a shared holder.
 */
class EditBillLambda139Action(val ref: Ref.ObjectRef<*>, val textView: TextView, val activity: BillsRecurringActivity) : (String) -> Any {
    override fun invoke(value: String): Any = BillsRecurringActivity.editBillLambda139(ref, textView, activity, value)
}
