package com.norvolio.smarttools.tools

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class SavingsGoalsStepBackAction : Function0<Any?> {
    val intRef: Ref.IntRef
    val objectRef: Ref.ObjectRef<*>

    constructor(intRef: Ref.IntRef, objectRef: Ref.ObjectRef<*>) {
        this.intRef = intRef
        this.objectRef = objectRef
    }

    /**
     * No activity is passed, so the target receives only these two shared boxes.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.stepBack(this.intRef, this.objectRef)
    }
}
