package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Goal
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Carries sixteen values into drawEditorStep. Three LinearLayouts, three
 * ObjectRefs and five SheetFields share their types, so a swapped argument still compiles. Keep
 * the constructor, fields and call in identical order.
 */
class SavingsGoalsEditorStepAction : Function0<Any?> {
    val linearLayout: LinearLayout
    val savingsGoalsActivity: SavingsGoalsActivity
    val intRef: Ref.IntRef
    val linearLayout2: LinearLayout
    val linearLayout3: LinearLayout
    val objectRef: Ref.ObjectRef<*>
    val sheetField: SheetField
    val objectRef2: Ref.ObjectRef<*>
    val sheetField2: SheetField
    val sheetField3: SheetField
    val goal: Goal
    val str: String
    val objectRef3: Ref.ObjectRef<*>
    val sheetField4: SheetField
    val sheetField5: SheetField
    val bottomSheetDialog: BottomSheetDialog

    constructor(linearLayout: LinearLayout, savingsGoalsActivity: SavingsGoalsActivity, intRef: Ref.IntRef, linearLayout2: LinearLayout, linearLayout3: LinearLayout, objectRef: Ref.ObjectRef<*>, sheetField: SheetField, objectRef2: Ref.ObjectRef<*>, sheetField2: SheetField, sheetField3: SheetField, goal: Goal, str: String, objectRef3: Ref.ObjectRef<*>, sheetField4: SheetField, sheetField5: SheetField, bottomSheetDialog: BottomSheetDialog) {
        this.linearLayout = linearLayout
        this.savingsGoalsActivity = savingsGoalsActivity
        this.intRef = intRef
        this.linearLayout2 = linearLayout2
        this.linearLayout3 = linearLayout3
        this.objectRef = objectRef
        this.sheetField = sheetField
        this.objectRef2 = objectRef2
        this.sheetField2 = sheetField2
        this.sheetField3 = sheetField3
        this.goal = goal
        this.str = str
        this.objectRef3 = objectRef3
        this.sheetField4 = sheetField4
        this.sheetField5 = sheetField5
        this.bottomSheetDialog = bottomSheetDialog
    }

    /**
     * The IntRef and ObjectRef boxes are shared, so the target sees changes made to them after
     * this object was built.
     */
    override fun invoke(): Any? {
        return SavingsGoalsActivity.drawEditorStep(this.linearLayout, this.savingsGoalsActivity, this.intRef, this.linearLayout2, this.linearLayout3, this.objectRef, this.sheetField, this.objectRef2, this.sheetField2, this.sheetField3, this.goal, this.str, this.objectRef3, this.sheetField4, this.sheetField5, this.bottomSheetDialog)
    }
}
