/*
 * Click handler capturing two text fields, the activity, a LineItem, an amount box, a nullable
 * index and a dialog; a click hands all of these plus the view to
 * InvoiceEditActivity.saveItemClick in that order.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.inv.LineItem
import kotlin.jvm.internal.Ref

class InvoiceEditSaveItemClickListener(
    @JvmField val textField: EditText,
    @JvmField val secondField: EditText,
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val item: LineItem,
    @JvmField val ref: Ref.DoubleRef,
    @JvmField val index: Int?,
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.saveItemClick(textField, secondField, activity, item, ref, index, dialog, view)
}
