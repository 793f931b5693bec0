package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Both boxes are shared references, so the callee sees their current contents.
 */
class HabitTrackerSwatchClickListener(
    @JvmField val firstRef: ObjectRef<*>,
    @JvmField val secondRef: ObjectRef<*>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.chooseColor(firstRef, secondRef, v)
    }
}
