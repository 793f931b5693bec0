/*
 * Forwards any dialog button press, with the dialog and the which code, to
 * TractorMilkActivity.deleteConfirmed without filtering by button.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface

class TractorMilkDeleteConfirmListener(val activity: TractorMilkActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        TractorMilkActivity.deleteConfirmed(activity, dialog, which)
    }
}
