package com.norvolio.smarttools.tools

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Click handler passing its captured values on to editGoalLambda118; the refs are shared holders,
 * so writes through them are seen everywhere.
 */
class SavingsGoalsActivityExternalSyntheticLambda31(
    val flag: Boolean,
    val activity: SavingsGoalsActivity,
    val intValueRef: Ref.ObjectRef<Int?>,
    val text: String,
    val textRef: Ref.ObjectRef<String?>
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Forwards the view as the last argument.
        SavingsGoalsActivity.editGoalLambda118(this.flag, this.activity, this.intValueRef, this.text, this.textRef, view)
    }
}
