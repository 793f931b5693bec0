package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ex.SplitMember
import com.norvolio.smarttools.ui.SheetField

internal class SplitSharedActivityLambda7(
    @JvmField val activity: SplitSharedActivity,
    @JvmField val sheetField: SheetField,
    @JvmField val paid: String,
    @JvmField val group: SplitGroup,
    @JvmField val index: Int,
    @JvmField val member: SplitMember
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
    /**
     * Passes the captured values through unchanged and adds the sheet's row layout and dialog as
     * the last two arguments to the static handler.
     */
    override operator fun invoke(p1: LinearLayout, p2: BottomSheetDialog): Unit {
        return SplitSharedActivity.`editMemberPaid$lambda$176`(
            activity,
            sheetField,
            paid,
            group,
            index,
            member,
            p1,
            p2
        )
    }
}
