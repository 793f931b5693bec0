package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.ex.CatChoice
import kotlin.jvm.internal.Ref

/**
 * choice is non-null and goes to the handler with ref and textView.
 */
class BillsRecurringCategoryChosenAction(val ref: Ref.ObjectRef<*>, val textView: TextView, val activity: BillsRecurringActivity) : (CatChoice) -> Any {
    override fun invoke(choice: CatChoice): Any = BillsRecurringActivity.categoryChosen(ref, textView, activity, choice)
}
