/*
 * A click listener over two shared Ref holders of any element type. A click passes both, with the
 * view, to HabitTrackerActivity.resetColor, so what it stores there reaches every holder of the
 * same boxes.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import kotlin.jvm.internal.Ref.ObjectRef

class HabitTrackerColorResetClickListener(
    @JvmField val firstRef: ObjectRef<*>,
    @JvmField val secondRef: ObjectRef<*>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.resetColor(firstRef, secondRef, v)
    }
}
