/*
 * A click listener holding one bottom sheet dialog. Each click passes that dialog and the clicked
 * view, which may be null, to HabitTrackerActivity.cancelEdit.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.View.OnClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog

class HabitTrackerCancelClickListener(
    @JvmField val dialog: BottomSheetDialog
) : OnClickListener {
    override fun onClick(v: View?) {
        HabitTrackerActivity.cancelEdit(dialog, v)
    }
}
