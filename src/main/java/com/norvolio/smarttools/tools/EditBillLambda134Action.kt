package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * value may be null and is passed on unchanged.
 */
class EditBillLambda134Action(val booleanRef: Ref.BooleanRef, val ref: Ref.ObjectRef<*>) : (Int?) -> Any {
    override fun invoke(value: Int?): Any = BillsRecurringActivity.editBillLambda134(booleanRef, ref, value)
}
