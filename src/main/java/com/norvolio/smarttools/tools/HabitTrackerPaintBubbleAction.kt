package com.norvolio.smarttools.tools

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Calls paintBubble later with the activity, two text views and five refs. The refs are
 * shared boxes, not snapshots: the target sees, and may change, whatever their elements hold when
 * invoke runs.
 */
class HabitTrackerPaintBubbleAction : () -> Any? {
    val activity: HabitTrackerActivity
    val firstTextView: TextView
    val firstRef: Ref.ObjectRef<*>
    val secondTextView: TextView
    val secondRef: Ref.ObjectRef<*>
    val thirdRef: Ref.ObjectRef<*>
    val fourthRef: Ref.ObjectRef<*>
    val fifthRef: Ref.ObjectRef<*>

    constructor(activity: HabitTrackerActivity, firstTextView: TextView, firstRef: Ref.ObjectRef<*>, secondTextView: TextView, secondRef: Ref.ObjectRef<*>, thirdRef: Ref.ObjectRef<*>, fourthRef: Ref.ObjectRef<*>, fifthRef: Ref.ObjectRef<*>) {
        this.activity = activity
        this.firstTextView = firstTextView
        this.firstRef = firstRef
        this.secondTextView = secondTextView
        this.secondRef = secondRef
        this.thirdRef = thirdRef
        this.fourthRef = fourthRef
        this.fifthRef = fifthRef
    }

    override fun invoke(): Any? {
        return HabitTrackerActivity.paintBubble(this.activity, this.firstTextView, this.firstRef, this.secondTextView, this.secondRef, this.thirdRef, this.fourthRef, this.fifthRef)
    }
}
