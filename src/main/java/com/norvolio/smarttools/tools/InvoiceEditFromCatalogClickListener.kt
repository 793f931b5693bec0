/*
 * Click handler holding the activity and two EditText fields; a click passes them with the view to
 * InvoiceEditActivity.fromCatalogClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.widget.EditText

class InvoiceEditFromCatalogClickListener(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val textField: EditText,
    @JvmField val secondField: EditText
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.fromCatalogClick(activity, textField, secondField, view)
}
