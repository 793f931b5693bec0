/*
 * Wraps SavingsGoalsActivity.fillEditorSheet as a two-argument function, so code expecting a
 * Function2<LinearLayout, BottomSheetDialog, Any?> can run it later with a layout and a dialog.
 * The captured values are set once in the constructor and never reassigned here. invoke only
 * forwards them and returns the target's result unchanged.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Goal
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

/**
 * Thirteen captured values precede the call-time layout and dialog. Several of them share a type
 * (two LinearLayouts, two ObjectRefs, five SheetFields), so a reordered argument still compiles.
 * Keep the constructor, fields and call in step.
 */
class SavingsGoalsEditorSheetAction : Function2<LinearLayout, BottomSheetDialog, Any?> {
    val savingsGoalsActivity: SavingsGoalsActivity
    /**
     * intRef is a box shared by reference, so fillEditorSheet reads the value it holds at call
     * time, not the value it held when this object was built.
     */
    val intRef: Ref.IntRef
    val linearLayout: LinearLayout
    val linearLayout2: LinearLayout
    /**
     * objectRef and objectRef2 are also shared boxes. Writes made to them by other holders are
     * visible to the target.
     */
    val objectRef: Ref.ObjectRef<*>
    val sheetField: SheetField
    val objectRef2: Ref.ObjectRef<*>
    val sheetField2: SheetField
    val sheetField3: SheetField
    val goal: Goal
    val str: String
    val sheetField4: SheetField
    val sheetField5: SheetField

    constructor(savingsGoalsActivity: SavingsGoalsActivity, intRef: Ref.IntRef, linearLayout: LinearLayout, linearLayout2: LinearLayout, objectRef: Ref.ObjectRef<*>, sheetField: SheetField, objectRef2: Ref.ObjectRef<*>, sheetField2: SheetField, sheetField3: SheetField, goal: Goal, str: String, sheetField4: SheetField, sheetField5: SheetField) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.intRef = intRef
        this.linearLayout = linearLayout
        this.linearLayout2 = linearLayout2
        this.objectRef = objectRef
        this.sheetField = sheetField
        this.objectRef2 = objectRef2
        this.sheetField2 = sheetField2
        this.sheetField3 = sheetField3
        this.goal = goal
        this.str = str
        this.sheetField4 = sheetField4
        this.sheetField5 = sheetField5
    }

    /**
     * layout and dialog change per call and go last, after all captured values, matching the
     * parameter order of fillEditorSheet.
     */
    override fun invoke(layout: LinearLayout, dialog: BottomSheetDialog): Any? {
        return SavingsGoalsActivity.fillEditorSheet(this.savingsGoalsActivity, this.intRef, this.linearLayout, this.linearLayout2, this.objectRef, this.sheetField, this.objectRef2, this.sheetField2, this.sheetField3, this.goal, this.str, this.sheetField4, this.sheetField5, layout, dialog)
    }
}
