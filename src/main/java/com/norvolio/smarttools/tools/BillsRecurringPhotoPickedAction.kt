package com.norvolio.smarttools.tools

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * value cannot be null here; ref is a shared holder.
 */
class BillsRecurringPhotoPickedAction(val ref: Ref.ObjectRef<*>, val textView: TextView, val activity: BillsRecurringActivity) : (String) -> Any {
    override fun invoke(value: String): Any = BillsRecurringActivity.photoPicked(ref, textView, activity, value)
}
