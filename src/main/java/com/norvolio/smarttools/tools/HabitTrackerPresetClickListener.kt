package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.norvolio.smarttools.tools.HabitTrackerActivity.HabitPreset
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * The captured preset is fixed per listener; presetRef is the shared box the callee may overwrite.
 */
class HabitTrackerPresetClickListener(
    @JvmField val presetRef: ObjectRef<HabitPreset?>,
    @JvmField val preset: HabitPreset
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.choosePreset(presetRef, preset, v)
    }
}
