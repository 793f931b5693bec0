package com.norvolio.smarttools.tools

import android.widget.Button
import com.norvolio.smarttools.tools.HabitTrackerActivity.HabitPreset
import kotlin.jvm.internal.Ref.ObjectRef

class HabitTrackerSelectedPresetButtonAction(
    @JvmField val items: List<HabitPreset>,
    @JvmField val selectedRef: ObjectRef<HabitPreset?>,
    @JvmField val activity: HabitTrackerActivity
) : Function0<Button?> {
    override fun invoke(): Button? {
        return HabitTrackerActivity.selectedPresetButton(items, selectedRef, activity)
    }
}
