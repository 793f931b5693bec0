package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Fields are forwarded in constructor order: longRef, ref, activity, textView.
 */
class BillsRecurringUntilClickListener(val longRef: Ref.LongRef, val ref: Ref.ObjectRef<*>, val activity: BillsRecurringActivity, val textView: TextView) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.openUntilCalendar(longRef, ref, activity, textView, v)
}
