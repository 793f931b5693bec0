package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Passes the preview, type row and swatch grid and the shared type, colour-index and redraw
 * holders to a class-level handler, with the activity as an argument.
 */
class IncomeCashflowEditorRedrawAction(
    val preview: LinearLayout,
    val activity: IncomeCashflowActivity,
    val type: Ref.ObjectRef<*>,
    val colorIndex: Ref.IntRef,
    val typeChoice: LinearLayout,
    val swatchGrid: LinearLayout,
    val refresh: Ref.ObjectRef<*>,
) : () -> Any? {
    override fun invoke() =
        IncomeCashflowActivity.redrawEditor(
            preview,
            activity,
            type,
            colorIndex,
            typeChoice,
            swatchGrid,
            refresh,
        )
}
