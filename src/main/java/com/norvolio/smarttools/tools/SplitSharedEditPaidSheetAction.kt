/*
 * Turns SplitSharedActivity.editMemberPaidSheet into a function value, so it can go wherever a
 * (LinearLayout, BottomSheetDialog) -> Unit callback is expected. The constructor captures the
 * activity, sheet field, currency, group, index and member.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ex.SplitMember
import com.norvolio.smarttools.ui.SheetField

internal class SplitSharedEditPaidSheetAction(
    @JvmField val activity: SplitSharedActivity,
    @JvmField val sheetField: SheetField,
    @JvmField val currency: String,
    @JvmField val group: SplitGroup,
    @JvmField val index: Int,
    @JvmField val member: SplitMember
) : Function2<LinearLayout, BottomSheetDialog, Unit> {
    override operator fun invoke(sheet: LinearLayout, dialog: BottomSheetDialog): Unit {
        // Forwards the six captured values and then the two call arguments, in that order.
        return SplitSharedActivity.editMemberPaidSheet(
            activity,
            sheetField,
            currency,
            group,
            index,
            member,
            sheet,
            dialog
        )
    }
}
