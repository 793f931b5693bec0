/*
 * A function object that takes a preset, which may be null, and calls
 * HabitTrackerActivity.applyPreset with the form's inputs, the shared holders and that preset. It
 * returns that call's result unchanged.
 */
package com.norvolio.smarttools.tools

import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.tools.HabitTrackerActivity.HabitPreset
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

class HabitTrackerApplyPresetAction(
    @JvmField val titleInput: EditText,
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val titleRef: ObjectRef<String>,
    @JvmField val iconRef: ObjectRef<String>,
    @JvmField val colorRef: ObjectRef<String>,
    @JvmField val targetInput: EditText,
    @JvmField val flagRef: BooleanRef,
    @JvmField val unitInput: EditText,
    @JvmField val noteInput: EditText,
    @JvmField val dialogRef: ObjectRef<BottomSheetDialog?>,
    @JvmField val presetRef: ObjectRef<HabitPreset?>
) : (HabitPreset?) -> Any? {
    /**
     * The Ref holders are mutable boxes shared with the code that built this action, so any value
     * applyPreset writes into them is seen there too. A null preset is passed on as it is.
     */
    override fun invoke(preset: HabitPreset?): Any? {
        return HabitTrackerActivity.applyPreset(
            titleInput,
            activity,
            titleRef,
            iconRef,
            colorRef,
            targetInput,
            flagRef,
            unitInput,
            noteInput,
            dialogRef,
            presetRef,
            preset
        )
    }
}
