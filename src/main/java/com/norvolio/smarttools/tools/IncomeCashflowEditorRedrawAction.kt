package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Passes the containers and the shared source, original-index and selected-type holders to a
 * class-level handler, with the activity as an argument.
 */
class IncomeCashflowEditorRedrawAction(
    val btnContainer: LinearLayout,
    val activity: IncomeCashflowActivity,
    val sourceRef: Ref.ObjectRef<*>,
    val originalIndexRef: Ref.IntRef,
    val buttonGroup: LinearLayout,
    val paramContainer: LinearLayout,
    val selectedType: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() =
        IncomeCashflowActivity.redrawEditor(
            btnContainer,
            activity,
            sourceRef,
            originalIndexRef,
            buttonGroup,
            paramContainer,
            selectedType,
        )
}
