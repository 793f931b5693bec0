package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.text.InputType
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.CatChoice
import com.norvolio.smarttools.ex.ExPhotos
import com.norvolio.smarttools.ex.ExUi
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.Txn
import com.norvolio.smarttools.ex.TxnKind
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.util.dp
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Transactions: every ledger entry, newest first, narrowed by kind and by a search over notes,
 * categories and accounts. Tapping an entry offers its receipt, an edit of its amount, note,
 * date and category, and deletion (which also removes the receipt photo).
 */
class TransactionsActivity : BaseToolActivity() {

    private val dfmt = DateTimeFormatter.ofPattern("EEE, d MMM yyyy")
    /** 0 = all, then one per [TxnKind] in declaration order. */
    private var kindFilter = 0
    private var query = ""
    private lateinit var list: LinearLayout
    private var built = false

    override fun buildContent() { built = true; render() }

    /** Entries added from here (or elsewhere) show on return. */
    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        content.removeAllViews()
        if (ExpenseStore.isEmpty(this)) {
            moduleEmptyState(R.drawable.ic_tool_transactions, getString(R.string.ex_txns_empty_title),
                getString(R.string.ex_txns_empty_body))
            addPrimaryButton(getString(R.string.ex_txns_add)).setOnClickListener { addEntry() }
            return
        }
        addField(getString(R.string.ex_txns_search), getString(R.string.ex_txns_search_hint), numeric = false, marginTop = 0).apply {
            set(query)
            // Only the list below is redrawn, so the field keeps its focus while typing.
            onChange { query = text(); renderList() }
        }
        addChipRow(listOf(getString(R.string.ex_txns_all), getString(R.string.ex_kind_expense),
            getString(R.string.ex_kind_income), getString(R.string.ex_kind_transfer)), kindFilter)
            .onChange { kindFilter = it; renderList() }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list, LinearLayout.LayoutParams(-1, -2))
        renderList()
        addPrimaryButton(getString(R.string.ex_txns_add)).setOnClickListener { addEntry() }
    }

    private fun renderList() {
        list.removeAllViews()
        val accounts = ExpenseStore.accounts(this).associate { it.id to it.name }
        val shown = ExpenseStore.transactions(this).filter { matches(it, accounts) }
        if (shown.isEmpty()) {
            list.addView(TextView(this).apply {
                text = getString(R.string.ex_txns_none_match)
                setTextColor(colorInt(R.color.st_sub))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
            return
        }
        val card = Card()
        list.addView(card.inner, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        shown.forEach { t -> card.custom(row(t, accounts), 12, 12) }
    }

    /** One entry: category (or "from → to" for a transfer), note, date and account, signed amount. */
    private fun row(t: Txn, accounts: Map<String, String>) = moduleRow(
        icon = ExUi.categoryIcon(t.category),
        iconColor = when (t.kind) {
            TxnKind.INCOME -> R.color.st_good
            TxnKind.TRANSFER -> R.color.st_accent
            TxnKind.EXPENSE -> ExUi.categoryColor(t.category)
        },
        glyph = t.customCategory.takeIf { it.isNotBlank() }?.let { customGlyph(it) },
        name = if (t.kind == TxnKind.TRANSFER)
            "${accounts[t.accountId] ?: t.accountId} → ${accounts[t.toAccountId] ?: t.toAccountId.orEmpty()}"
            else ExUi.txnCategoryLabel(this, t),
        sub = listOf(t.note.trim(), t.localDate.format(dfmt), if (t.kind == TxnKind.TRANSFER) "" else accounts[t.accountId].orEmpty())
            .filter { it.isNotEmpty() }.joinToString(" · "),
        value = if (t.kind == TxnKind.TRANSFER) Money.formatShort(t.amountMinor, t.currency)
            else Money.formatSigned(t.amountMinor, t.currency, t.kind == TxnKind.INCOME),
        valueColor = if (t.kind == TxnKind.INCOME) R.color.st_good else R.color.st_text,
        trailing = if (t.hasReceipt) modulePill(getString(R.string.ex_txns_receipt), R.color.st_accent) else null,
        onClick = { actions(t) },
    )

    /** The custom category's own emoji, or the generic tag when it has none or was removed. */
    private fun customGlyph(name: String): String =
        ExpenseStore.customCategories(this).firstOrNull { it.name.equals(name.trim(), true) }?.glyph ?: "🏷"

    private fun addEntry() = startActivity(Intent(this, AddExpenseActivity::class.java))

    private fun actions(t: Txn) {
        moduleSheet(ExUi.kindLabel(this, t.kind) + " · " + Money.format(t.amountMinor, t.currency)) { sheet, dialog ->
            val params = { LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) } }
            if (t.hasReceipt) sheet.addView(sheetMenuRow(R.drawable.ic_eye, getString(R.string.ex_txns_view_receipt)) {
                dialog.dismiss(); showReceipt(t)
            }, params())
            sheet.addView(sheetMenuRow(R.drawable.ic_note, getString(R.string.ex_txns_edit)) {
                dialog.dismiss(); edit(t)
            }, params())
            sheet.addView(sheetMenuRow(R.drawable.ic_trash, getString(R.string.ex_goals_delete), danger = true) {
                dialog.dismiss(); confirmDelete(t)
            }, params())
        }.show()
    }

    private fun showReceipt(t: Txn) {
        // The ledger keeps only the photo's path; a file that has gone since shows as a note, not
        // as an empty picture.
        val image = if (File(t.photoUri).isFile) ExPhotos.load(t.photoUri, RECEIPT_PX) else null
        if (image == null) { toast(getString(R.string.ex_txns_receipt_missing)); return }
        AlertDialog.Builder(this)
            .setView(ImageView(this).apply { setImageBitmap(image); adjustViewBounds = true })
            .setPositiveButton(R.string.ex_txns_close, null)
            .show()
    }

    private fun confirmDelete(t: Txn) {
        AlertDialog.Builder(this)
            .setTitle(R.string.ex_txns_delete_title)
            .setMessage(R.string.ex_txns_delete_msg)
            .setPositiveButton(R.string.ex_goals_delete) { _, _ ->
                ExpenseStore.deleteTxn(this, t.id)
                toast(getString(R.string.ex_txns_deleted))
                render()
            }
            .setNegativeButton(R.string.ex_txns_cancel, null)
            .show()
    }

    /** Edits amount, note, date and (except for a transfer) category; kind and accounts stay. */
    private fun edit(t: Txn) {
        val amount = sheetField(getString(R.string.ex_add_amount_caption),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, Money.formatPlain(t.amountMinor, t.currency))
        val note = sheetField(getString(R.string.ex_add_note_hint), InputType.TYPE_CLASS_TEXT, t.note)
        var date = t.localDate
        var choice = CatChoice(t.category, t.customCategory)
        moduleSheet(getString(R.string.ex_txns_edit), scrollable = true) { sheet, dialog ->
            val params = { LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) } }
            sheet.addView(sheetLabelled(getString(R.string.ex_add_amount_caption), amount.row), params())
            sheet.addView(sheetLabelled(getString(R.string.ex_add_note_hint), note.row), params())
            lateinit var dateButton: TextView
            dateButton = sheetAction(date.format(dfmt)) {
                DatePickerDialog(this, { _, y, m, d ->
                    // DatePickerDialog months run from 0.
                    date = LocalDate.of(y, m + 1, d); dateButton.text = date.format(dfmt)
                }, date.year, date.monthValue - 1, date.dayOfMonth).show()
            }
            sheet.addView(sheetLabelled(getString(R.string.ex_add_date), dateButton), params())
            if (t.kind != TxnKind.TRANSFER) {
                val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                fun drawGrid() {
                    grid.removeAllViews()
                    grid.addView(ExUi.categoryGrid(this, choice, ExpenseStore.customCategories(this),
                        onPick = { choice = it; drawGrid() }))
                }
                drawGrid()
                sheet.addView(sheetLabelled(getString(R.string.ex_add_category_q), grid), params())
            }
            sheet.addView(sheetAction(getString(R.string.ex_add_save), primary = true) {
                val minor = Money.parse(amount.text(), t.currency)
                if (minor == null || minor <= 0L) { toast(getString(R.string.ex_add_enter_amount)); return@sheetAction }
                ExpenseStore.updateTxn(this, t.copy(amountMinor = minor, note = note.text(), date = date.toEpochDay(),
                    category = if (t.kind == TxnKind.TRANSFER) t.category else choice.category,
                    customCategory = if (t.kind == TxnKind.TRANSFER) t.customCategory else choice.custom))
                dialog.dismiss()
                toast(getString(R.string.ex_txns_updated))
                render()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
        }.show()
    }

    /**
     * Whether [t] is of the chosen kind and its note, category or account names contain every
     * word of the search, ignoring case.
     */
    private fun matches(t: Txn, accounts: Map<String, String>): Boolean {
        if (kindFilter != 0 && t.kind.ordinal != kindFilter - 1) return false
        val haystack = listOf(t.note, ExUi.txnCategoryLabel(this, t), accounts[t.accountId].orEmpty(),
            t.toAccountId?.let { accounts[it] }.orEmpty()).joinToString("\n").lowercase()
        return query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { haystack.contains(it) }
    }

    private companion object {
        /** Px cap for the full receipt view. */
        const val RECEIPT_PX = 1600
    }
}
