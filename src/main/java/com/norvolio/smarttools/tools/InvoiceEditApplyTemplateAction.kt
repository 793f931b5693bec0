/*
 * Callback with no arguments that, when invoked, passes the activity, template, bottom sheet
 * dialog and list fixed at construction to InvoiceEditActivity.applyTemplate.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.inv.Template

class InvoiceEditApplyTemplateAction(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val template: Template,
    @JvmField val dialog: BottomSheetDialog,
    @JvmField val list: List<*>
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.applyTemplate(activity, template, dialog, list)
}
