package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.pd.Habit
import com.norvolio.smarttools.tools.HabitTrackerActivity.HabitPreset
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Holds the sheet's EditText views rather than their text, so the callee sees what was typed by
 * click time.
 */
class HabitTrackerSaveClickListener(
    @JvmField val nameInput: EditText,
    @JvmField val targetInput: EditText,
    @JvmField val flagRef: BooleanRef,
    @JvmField val unitInput: EditText,
    @JvmField val noteInput: EditText,
    @JvmField val goalInput: EditText,
    @JvmField val habit: Habit,
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val stateRef: ObjectRef<*>,
    @JvmField val presetRef: ObjectRef<HabitPreset?>,
    @JvmField val dialog: BottomSheetDialog
) : OnClickListener {
    /**
     * Argument order must match the callee's twelve parameters exactly.
     */
    override fun onClick(v: View?) {
        HabitTrackerActivity.saveHabit(nameInput, targetInput, flagRef, unitInput, noteInput, goalInput, habit, activity, stateRef, presetRef, dialog, v)
    }
}
