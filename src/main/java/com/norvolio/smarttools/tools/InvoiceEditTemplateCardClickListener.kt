/*
 * Click handler that passes its stored callback and the view to
 * InvoiceEditActivity.templateCardClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditTemplateCardClickListener(
    @JvmField val onClick: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.templateCardClick(onClick, view)
}
