package com.norvolio.smarttools.tools

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class SavingsGoalsEmojiPickAction : Function1<String, Any?> {
    val objectRef: Ref.ObjectRef<*>
    val objectRef2: Ref.ObjectRef<*>

    constructor(objectRef: Ref.ObjectRef<*>, objectRef2: Ref.ObjectRef<*>) {
        this.objectRef = objectRef
        this.objectRef2 = objectRef2
    }

    /**
     * value is supplied by the caller on each call. Both boxes are passed ahead of it, in
     * constructor order.
     */
    override fun invoke(value: String): Any? {
        return SavingsGoalsActivity.pickEmoji(this.objectRef, this.objectRef2, value)
    }
}
