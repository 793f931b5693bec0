package com.norvolio.smarttools.tools

import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * which is an item index or a negative button constant; items goes whole.
 */
class BillsRecurringAccountChosenListener(val ref: Ref.ObjectRef<*>, val items: List<*>, val textView: TextView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = BillsRecurringActivity.accountChosen(ref, items, textView, dialog, which)
}
