package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Ref is a shared holder, so changes to its element reach the creator.
 */
class BillsRecurringFirstDueClickListener(val activity: BillsRecurringActivity, val ref: Ref.ObjectRef<*>, val textView: TextView) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.openFirstDueCalendar(activity, ref, textView, v)
}
