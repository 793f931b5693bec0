package com.norvolio.smarttools.tools

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class HabitTrackerRefreshPreviewAction : () -> Any? {
    val firstTextView: TextView
    val firstRef: Ref.ObjectRef<*>
    val secondTextView: TextView
    val firstInput: EditText
    val secondInput: EditText
    val thirdInput: EditText
    val fourthInput: EditText
    val activity: HabitTrackerActivity
    val flagRef: Ref.BooleanRef
    val fifthInput: EditText
    val secondRef: Ref.ObjectRef<*>
    val thirdTextView: TextView

    /**
     * Values are stored and forwarded strictly in this order. Five EditTexts and three TextViews
     * share types, so swapping two still compiles but hands the target the wrong field.
     */
    constructor(firstTextView: TextView, firstRef: Ref.ObjectRef<*>, secondTextView: TextView, firstInput: EditText, secondInput: EditText, thirdInput: EditText, fourthInput: EditText, activity: HabitTrackerActivity, flagRef: Ref.BooleanRef, fifthInput: EditText, secondRef: Ref.ObjectRef<*>, thirdTextView: TextView) {
        this.firstTextView = firstTextView
        this.firstRef = firstRef
        this.secondTextView = secondTextView
        this.firstInput = firstInput
        this.secondInput = secondInput
        this.thirdInput = thirdInput
        this.fourthInput = fourthInput
        this.activity = activity
        this.flagRef = flagRef
        this.fifthInput = fifthInput
        this.secondRef = secondRef
        this.thirdTextView = thirdTextView
    }

    override fun invoke(): Any? {
        // The ref elements are read by the target at call time, not when this object was built.
        return HabitTrackerActivity.refreshPreview(this.firstTextView, this.firstRef, this.secondTextView, this.firstInput, this.secondInput, this.thirdInput, this.fourthInput, this.activity, this.flagRef, this.fifthInput, this.secondRef, this.thirdTextView)
    }
}
