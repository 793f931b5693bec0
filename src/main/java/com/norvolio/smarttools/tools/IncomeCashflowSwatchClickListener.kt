package com.norvolio.smarttools.tools

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Captures newIndex when built, so each listener keeps its own value.
 */
class IncomeCashflowSwatchClickListener(
    val index: Ref.IntRef,
    val newIndex: Int,
    val box: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View?) = IncomeCashflowActivity.pickSwatch(index, newIndex, box, view)
}
