/*
 * Dialog button callback that passes the source fixed at construction, plus the dialog and button
 * code, to the activity.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface
import com.norvolio.smarttools.ex.IncomeSource

class IncomeCashflowConfirmDeleteListener(
    val activity: IncomeCashflowActivity,
    val source: IncomeSource,
) : DialogInterface.OnClickListener {
    /**
     * The which code is forwarded as is, with no filtering here.
     */
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) = activity.deleteSourceConfirmed(source, dialog, which)
}
