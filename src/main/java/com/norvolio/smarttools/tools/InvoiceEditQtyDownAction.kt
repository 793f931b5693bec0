/*
 * Callback forwarding an amount box, two item boxes, the activity and a text field to
 * InvoiceEditActivity.qtyDown; holders built on the same Ref instances see each other's writes.
 */
package com.norvolio.smarttools.tools

import android.widget.EditText
import com.norvolio.smarttools.inv.CatalogItem
import kotlin.jvm.internal.Ref

class InvoiceEditQtyDownAction(
    @JvmField val amount: Ref.DoubleRef,
    @JvmField val selectedA: Ref.ObjectRef<CatalogItem?>,
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val textField: EditText,
    @JvmField val selectedB: Ref.ObjectRef<CatalogItem?>
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.qtyDown(amount, selectedA, activity, textField, selectedB)
}
