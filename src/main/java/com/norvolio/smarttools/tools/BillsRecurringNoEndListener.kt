package com.norvolio.smarttools.tools

import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * which is a list index or a negative button constant, passed on unchanged.
 */
class BillsRecurringNoEndListener(val longRef: Ref.LongRef, val textView: TextView, val activity: BillsRecurringActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = BillsRecurringActivity.untilCleared(longRef, textView, activity, dialog, which)
}
