package com.norvolio.smarttools.tools

import android.content.DialogInterface

/**
 * dialog may be null; the listener runs however the dialog is dismissed.
 */
class BillsRecurringEditorDismissListener(val activity: BillsRecurringActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) = BillsRecurringActivity.editorClosed(activity, dialog)
}
