package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The IntRef and ObjectRef boxes are shared by reference, so the target reads their values at call
 * time, not the values they held at construction.
 */
class SavingsGoalsNameNextAction : Function0<Any?> {
    val sheetField: SheetField
    val savingsGoalsActivity: SavingsGoalsActivity
    val intRef: Ref.IntRef
    val objectRef: Ref.ObjectRef<*>

    constructor(sheetField: SheetField, savingsGoalsActivity: SavingsGoalsActivity, intRef: Ref.IntRef, objectRef: Ref.ObjectRef<*>) {
        this.sheetField = sheetField
        this.savingsGoalsActivity = savingsGoalsActivity
        this.intRef = intRef
        this.objectRef = objectRef
    }

    override fun invoke(): Any? {
        return SavingsGoalsActivity.nameStepNext(this.sheetField, this.savingsGoalsActivity, this.intRef, this.objectRef)
    }
}
