package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.Goal
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Carries the five sheet fields, the dialog and the shared refs into saveGoal.
 */
class SavingsGoalsEditorSaveAction(
    val firstField: SheetField,
    val intRef: Ref.IntRef,
    val intValueRef: Ref.ObjectRef<Int?>,
    val activity: SavingsGoalsActivity,
    val goal: Goal,
    val secondField: SheetField,
    val text: String,
    val firstTextRef: Ref.ObjectRef<String?>,
    val secondTextRef: Ref.ObjectRef<String?>,
    val thirdField: SheetField,
    val fourthField: SheetField,
    val dialog: BottomSheetDialog,
    val fifthField: SheetField
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Five arguments share the SheetField type, so a wrong order still compiles but mixes up
        // fields; keep this order.
        return SavingsGoalsActivity.saveGoal(
            this.firstField,
            this.intRef,
            this.intValueRef,
            this.activity,
            this.goal,
            this.secondField,
            this.text,
            this.firstTextRef,
            this.secondTextRef,
            this.thirdField,
            this.fourthField,
            this.dialog,
            this.fifthField
        )
    }
}
