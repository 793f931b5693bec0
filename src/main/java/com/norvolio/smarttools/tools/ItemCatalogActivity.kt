package com.norvolio.smarttools.tools

import android.text.InputType
import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.inv.CatalogItem
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.util.dp

/**
 * Item Catalog: the goods and services a business bills often, each with its price, so the
 * invoice editor can fill a line from them. Add, edit and delete through one sheet.
 */
class ItemCatalogActivity : BaseToolActivity() {

    private val currency: String by lazy { InvoiceStore.currency(this) }

    override val toolTitle: String get() = getString(R.string.inv_item_catalog)

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        val items = InvoiceStore.catalogItems(this)
        if (items.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_invoice_generator, getString(R.string.inv_catalog_empty_title),
                getString(R.string.inv_catalog_empty_body))
        } else {
            val card = addCard()
            items.sortedBy { it.name.lowercase() }.forEach { item ->
                card.custom(moduleRow(R.drawable.ic_note, R.color.st_accent, name = item.name,
                    value = Money.format(item.priceMinor, currency)) { editItem(item) }, 8, 8)
            }
        }
        addPrimaryButton(getString(R.string.inv_catalog_add)).setOnClickListener { editItem(null) }
    }

    /** Adds an item ([existing] null) or edits one; a name and a price of zero or more are needed. */
    private fun editItem(existing: CatalogItem?) {
        val nameField = sheetField(getString(R.string.inv_catalog_name_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, existing?.name.orEmpty())
        val priceField = sheetField(getString(R.string.inv_catalog_price_hint),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            existing?.let { Money.toPlainDecimal(it.priceMinor, currency) }.orEmpty())
        val title = getString(if (existing == null) R.string.inv_catalog_add else R.string.inv_catalog_edit)
        moduleSheet(title) { sheet, dialog ->
            sheet.addView(sheetLabelled(getString(R.string.inv_catalog_name), nameField.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            sheet.addView(sheetLabelled(getString(R.string.inv_catalog_price), priceField.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
            sheet.addView(sheetAction(getString(R.string.inv_catalog_save), primary = true) {
                val name = nameField.text()
                val price = Money.parse(priceField.text(), currency)
                when {
                    name.isEmpty() -> toast(getString(R.string.inv_catalog_need_name))
                    price == null || price < 0 -> toast(getString(R.string.inv_edit_need_price))
                    else -> {
                        val item = CatalogItem(existing?.id ?: InvoiceStore.newId(), name, price)
                        val all = InvoiceStore.catalogItems(this)
                        InvoiceStore.saveCatalogItems(this,
                            if (existing == null) all + item else all.map { if (it.id == item.id) item else it })
                        dialog.dismiss()
                        render()
                    }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
            if (existing != null) {
                sheet.addView(sheetAction(getString(R.string.inv_catalog_delete)) {
                    InvoiceStore.saveCatalogItems(this, InvoiceStore.catalogItems(this).filterNot { it.id == existing.id })
                    dialog.dismiss()
                    render()
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            }
        }.show()
    }
}
