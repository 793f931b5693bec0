package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ui.SheetField
import kotlin.jvm.internal.Ref

/**
 * Click handler that forwards to SavingsGoalsActivity.openDatePicker. The objectRef box is
 * shared by reference, so every holder sees any write to it.
 */
class SavingsGoalsDateFieldClickListener : View.OnClickListener {
    val objectRef: Ref.ObjectRef<*>
    val savingsGoalsActivity: SavingsGoalsActivity
    val sheetField: SheetField

    constructor(objectRef: Ref.ObjectRef<*>, savingsGoalsActivity: SavingsGoalsActivity, sheetField: SheetField) {
        this.objectRef = objectRef
        this.savingsGoalsActivity = savingsGoalsActivity
        this.sheetField = sheetField
    }

    override fun onClick(view: View) {
        SavingsGoalsActivity.openDatePicker(this.objectRef, this.savingsGoalsActivity, this.sheetField, view)
    }
}
