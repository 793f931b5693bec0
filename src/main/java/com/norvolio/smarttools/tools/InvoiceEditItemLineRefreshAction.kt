/*
 * Callback passing a text field, the activity and two Ref boxes to
 * InvoiceEditActivity.refreshItemLine; because the boxes are mutable, it sees their contents at
 * call time, not at construction.
 */
package com.norvolio.smarttools.tools

import android.widget.EditText
import com.norvolio.smarttools.inv.CatalogItem
import kotlin.jvm.internal.Ref

class InvoiceEditItemLineRefreshAction(
    @JvmField val textField: EditText,
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val selected: Ref.ObjectRef<CatalogItem?>,
    @JvmField val amount: Ref.DoubleRef
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.refreshItemLine(textField, activity, selected, amount)
}
