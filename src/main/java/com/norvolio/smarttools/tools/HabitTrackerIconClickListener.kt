/*
 * A click listener tied to one label and to the shared preset, title and icon holders. A click
 * passes them all, with the view, to HabitTrackerActivity.chooseIcon. Because the holders are
 * mutable Ref boxes, anything chooseIcon stores in them is seen by all code holding the same
 * boxes.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.tools.HabitTrackerActivity.HabitPreset
import kotlin.jvm.internal.Ref.ObjectRef

class HabitTrackerIconClickListener(
    @JvmField val presetRef: ObjectRef<HabitPreset?>,
    @JvmField val label: String,
    @JvmField val titleRef: ObjectRef<String>,
    @JvmField val iconRef: ObjectRef<String>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.chooseIcon(presetRef, label, titleRef, iconRef, v)
    }
}
