package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Both ObjectRef boxes are typed Ref.ObjectRef<*>, so swapping objectRef and objectRef2 would
 * still compile but would hand the target the wrong box. Keep the constructor and call in the same
 * order.
 */
class SavingsGoalsDrawEmojiAction : Function0<Any?> {
    val linearLayout: LinearLayout
    val savingsGoalsActivity: SavingsGoalsActivity
    val objectRef: Ref.ObjectRef<*>
    val objectRef2: Ref.ObjectRef<*>

    constructor(linearLayout: LinearLayout, savingsGoalsActivity: SavingsGoalsActivity, objectRef: Ref.ObjectRef<*>, objectRef2: Ref.ObjectRef<*>) {
        this.linearLayout = linearLayout
        this.savingsGoalsActivity = savingsGoalsActivity
        this.objectRef = objectRef
        this.objectRef2 = objectRef2
    }

    override fun invoke(): Any? {
        return SavingsGoalsActivity.drawEmojiChoices(this.linearLayout, this.savingsGoalsActivity, this.objectRef, this.objectRef2)
    }
}
