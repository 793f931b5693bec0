package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * value may be null and is passed on unchanged.
 */
class BillsRecurringVariesToggleAction(val booleanRef: Ref.BooleanRef, val ref: Ref.ObjectRef<*>) : (Int?) -> Any {
    override fun invoke(value: Int?): Any = BillsRecurringActivity.setVaries(booleanRef, ref, value)
}
