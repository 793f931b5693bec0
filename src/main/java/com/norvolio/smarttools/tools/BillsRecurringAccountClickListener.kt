package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * items and ref are forwarded as given, in the order pickAccount takes them.
 */
class BillsRecurringAccountClickListener(val activity: BillsRecurringActivity, val items: List<*>, val ref: Ref.ObjectRef<*>, val textView: TextView) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.pickAccount(activity, items, ref, textView, v)
}
