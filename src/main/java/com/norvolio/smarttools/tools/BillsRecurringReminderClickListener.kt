package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * IntRef is a shared holder; an int written here is seen by its creator.
 */
class BillsRecurringReminderClickListener(val activity: BillsRecurringActivity, val ref: Ref.IntRef, val textView: TextView) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.openReminderChoices(activity, ref, textView, v)
}
