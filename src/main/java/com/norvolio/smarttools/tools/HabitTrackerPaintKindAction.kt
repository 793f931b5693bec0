package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Calls paintKindSwitch later. flagRef is a shared box, so a flag set by the target is seen by
 * every closure holding it.
 */
class HabitTrackerPaintKindAction : () -> Any? {
    val layout: LinearLayout
    val flagRef: Ref.BooleanRef
    val textView: TextView
    val valueRef: Ref.ObjectRef<*>

    constructor(layout: LinearLayout, flagRef: Ref.BooleanRef, textView: TextView, valueRef: Ref.ObjectRef<*>) {
        this.layout = layout
        this.flagRef = flagRef
        this.textView = textView
        this.valueRef = valueRef
    }

    override fun invoke(): Any? {
        return HabitTrackerActivity.paintKindSwitch(this.layout, this.flagRef, this.textView, this.valueRef)
    }
}
