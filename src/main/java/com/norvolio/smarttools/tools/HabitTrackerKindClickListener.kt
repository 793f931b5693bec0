package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * flagRef and dialogRef are shared boxes, so a dialog assigned after construction is still reached
 * here.
 */
class HabitTrackerKindClickListener(
    @JvmField val flagRef: BooleanRef,
    @JvmField val dialogRef: ObjectRef<BottomSheetDialog?>
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.flipKind(flagRef, dialogRef, v)
    }
}
