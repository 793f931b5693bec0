/*
 * Each click hands the fixed newIndex and the shared colour-index and redraw holders to a
 * class-level handler.
 */
package com.norvolio.smarttools.tools

import android.view.View
import kotlin.jvm.internal.Ref

class IncomeCashflowSwatchClickListener(
    val colorIndex: Ref.IntRef,
    val newIndex: Int,
    val refresh: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View?) = IncomeCashflowActivity.pickSwatch(colorIndex, newIndex, refresh, view)
}
