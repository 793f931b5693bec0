package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * str is fixed at construction, while intRef and objectRef are shared boxes read at call time. The
 * target therefore gets current box values but the original string.
 */
class SavingsGoalsTargetNextAction : Function0<Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    val intRef: Ref.IntRef
    val objectRef: Ref.ObjectRef<*>
    val sheetField: SheetField
    val str: String

    constructor(savingsGoalsActivity: SavingsGoalsActivity, intRef: Ref.IntRef, objectRef: Ref.ObjectRef<*>, sheetField: SheetField, str: String) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.intRef = intRef
        this.objectRef = objectRef
        this.sheetField = sheetField
        this.str = str
    }

    override fun invoke(): Any? {
        return SavingsGoalsActivity.targetStepNext(this.savingsGoalsActivity, this.intRef, this.objectRef, this.sheetField, this.str)
    }
}
