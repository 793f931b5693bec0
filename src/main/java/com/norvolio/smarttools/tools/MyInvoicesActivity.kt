package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.inv.DocType
import com.norvolio.smarttools.inv.Invoice
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.util.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * My Invoices: every saved invoice and quotation, newest first, with its total. A row's menu
 * opens the PDF preview, the editor, or deletes the document.
 */
class MyInvoicesActivity : BaseToolActivity() {

    private val currency: String by lazy { InvoiceStore.currency(this) }
    private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy")

    /** onResume runs right after onCreate too; it redraws only once buildContent has run. */
    private var built = false

    override val toolTitle: String get() = getString(R.string.inv_my_invoices)

    override fun buildContent() { built = true; render() }

    /** Coming back from the editor shows the changes. */
    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        content.removeAllViews()
        val invoices = InvoiceStore.invoices(this)
        if (invoices.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_invoice_generator, getString(R.string.inv_list_empty_title),
                getString(R.string.inv_list_empty_body))
            return
        }
        val card = addCard()
        invoices.forEach { invoice ->
            val date = Instant.ofEpochMilli(invoice.dateMillis).atZone(ZoneId.systemDefault()).toLocalDate().format(dateFormat)
            val sub = if (invoice.docType == DocType.QUOTATION) "$date · ${getString(R.string.inv_edit_type_quotation)}" else date
            card.custom(moduleRow(R.drawable.ic_tool_invoice_generator, R.color.st_accent,
                name = "${invoice.number} · ${invoice.customerName.ifBlank { getString(R.string.inv_list_no_customer) }}",
                sub = sub, value = Money.format(invoice.totalMinor, currency)) { menu(invoice) }, 8, 8)
        }
    }

    private fun menu(invoice: Invoice) {
        moduleSheet(invoice.number) { sheet, dialog ->
            sheet.addView(sheetMenuRow(R.drawable.ic_eye, getString(R.string.inv_list_open)) {
                dialog.dismiss()
                startActivity(Intent(this, InvoicePreviewActivity::class.java).putExtra(InvoicePreviewActivity.EXTRA_ID, invoice.id))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            sheet.addView(sheetMenuRow(R.drawable.ic_note, getString(R.string.inv_list_edit)) {
                dialog.dismiss()
                startActivity(Intent(this, InvoiceEditActivity::class.java).putExtra(InvoiceEditActivity.EXTRA_ID, invoice.id))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            sheet.addView(sheetMenuRow(R.drawable.ic_trash, getString(R.string.inv_list_delete), danger = true) {
                dialog.dismiss()
                confirmDelete(invoice)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }.show()
    }

    private fun confirmDelete(invoice: Invoice) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.inv_list_delete_title, invoice.number))
            .setMessage(getString(R.string.inv_list_delete_msg))
            .setPositiveButton(getString(R.string.inv_list_delete)) { _, _ ->
                InvoiceStore.deleteInvoice(this, invoice.id)
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
