package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * items and ref are passed through unchanged; ref is shared with the creator.
 */
class BillsRecurringEditorAccountClickListener(val activity: BillsRecurringActivity, val items: List<*>, val ref: Ref.ObjectRef<*>, val textView: TextView) : View.OnClickListener {
    override fun onClick(v: View) = BillsRecurringActivity.pickEditorAccount(activity, items, ref, textView, v)
}
