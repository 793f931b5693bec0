/*
 * Callback with the same four fields as InvoiceEditApplyTemplateAction, but invoking it calls
 * InvoiceEditActivity.templateChosen instead of applyTemplate.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.inv.Template

class InvoiceEditTemplateChoiceAction(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val template: Template,
    @JvmField val dialog: BottomSheetDialog,
    @JvmField val list: List<*>
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.templateChosen(activity, template, dialog, list)
}
