package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * Hands the shared int counter and nullable int holder to skipDate.
 */
class SavingsGoalsSkipDateAction(val intRef: Ref.IntRef, val intValueRef: Ref.ObjectRef<Int?>) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return SavingsGoalsActivity.skipDate(this.intRef, this.intValueRef)
    }
}
