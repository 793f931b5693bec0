package com.norvolio.smarttools.tools

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Click handler passing its captured values on to pickPreset; the refs are shared holders,
 * so writes through them are seen everywhere.
 */
class SavingsGoalsPresetClickListener(
    val flag: Boolean,
    val activity: SavingsGoalsActivity,
    val intValueRef: Ref.ObjectRef<Int?>,
    val text: String,
    val textRef: Ref.ObjectRef<String?>
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Forwards the view as the last argument.
        SavingsGoalsActivity.pickPreset(this.flag, this.activity, this.intValueRef, this.text, this.textRef, view)
    }
}
