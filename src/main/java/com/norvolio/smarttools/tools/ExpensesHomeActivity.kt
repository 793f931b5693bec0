package com.norvolio.smarttools.tools

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.ExUi
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.TxnKind
import com.norvolio.smarttools.ex.budgetLine
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleBarRow
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.moduleRow
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Expenses Home: the current budget period at a glance. What it has cost against the budget,
 * what may still be spent per day, where the period is heading, how it compares with the last
 * one, where the money went by category, the period's income and the latest entries.
 */
class ExpensesHomeActivity : BaseToolActivity() {

    private val dfmt = DateTimeFormatter.ofPattern("EEE, d MMM")
    /** onResume skips render() until buildContent has set the screen up. */
    private var built = false

    override fun buildContent() { built = true; render() }

    /** Entries added or edited on the other Expenses screens show on return. */
    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        content.removeAllViews()
        if (ExpenseStore.isEmpty(this)) {
            moduleEmptyState(R.drawable.ic_tool_expenses_home, getString(R.string.ex_home_empty_title),
                getString(R.string.ex_home_empty_body))
            addPrimaryButton(getString(R.string.ex_home_add)).setOnClickListener { open(AddExpenseActivity::class.java) }
            return
        }
        val cur = ExpenseStore.currency(this)
        val today = LocalDate.now()
        val monthStart = ExpenseStore.monthStartsOn(this)
        val period = ExpenseMath.periodFor(today, monthStart)
        val txns = ExpenseStore.transactions(this)
        val spent = ExpenseStore.spendInPeriod(this, period, txns)
        val budget = ExpenseStore.totalBudget(this)
        // Both ends of the period count: on its first day one day has elapsed and all remain.
        val elapsed = (today.toEpochDay() - period.startDay + 1).toInt()
        val remaining = (period.endDay - today.toEpochDay() + 1).toInt()
        val previous = ExpenseStore.spendInPeriod(this, ExpenseMath.periodOffset(today, monthStart, -1), txns)

        val stats = mutableListOf<Pair<String, String>>()
        if (budget > 0L) stats += getString(R.string.ex_home_per_day) to
            Money.formatShort(ExpenseMath.dailyAllowance(spent, budget, remaining), cur)
        stats += getString(R.string.ex_home_projected) to
            Money.formatShort(ExpenseMath.projectedSpend(spent, elapsed, period.days), cur)
        // No figure when the last period had no spend to compare with.
        stats += getString(R.string.ex_home_vs_last) to
            (ExpenseMath.deltaPct(spent, previous)?.let { if (it > 0) "+$it%" else "$it%" } ?: "—")
        moduleHeroNumber(getString(R.string.ex_ov_title, period.label), Money.format(spent, cur),
            budgetLine(this, spent, budget, cur), stats)

        // Totals count only the ledger's currency; say how many entries sit out.
        val foreign = ExpenseStore.foreignCount(this, txns)
        if (foreign > 0) addInfoCard(R.drawable.ic_info_circle,
            resources.getQuantityString(R.plurals.ex_home_foreign_excluded, foreign, foreign, cur), R.color.st_sub)

        val card = addCard()
        card.row(getString(R.string.ex_home_income), Money.format(ExpenseStore.incomeInPeriod(this, period, txns), cur), Emphasis.GOOD)
        card.row(getString(R.string.ex_ov_net_balance), Money.format(ExpenseStore.netBalance(this), cur), Emphasis.ACCENT)
        if (budget <= 0L) {
            addSecondaryButton(getString(R.string.ex_home_set_budget)) { open(BudgetsActivity::class.java) }
        }

        val byCategory = ExpenseStore.spendByCategory(this, period, txns).entries.sortedByDescending { it.value }
        if (byCategory.isNotEmpty()) {
            sectionLabel(getString(R.string.ex_home_by_category))
            val categories = addCard(0)
            byCategory.forEach { (category, amount) ->
                categories.custom(moduleBarRow(ExUi.categoryIcon(category), ExUi.categoryLabel(this, category),
                    Money.formatShort(amount, cur), amount.toFloat() / spent, ExUi.categoryColor(category)), 12, 12)
            }
        }

        sectionLabel(getString(R.string.ex_home_recent))
        val recent = addCard(0)
        txns.take(RECENT).forEach { t ->
            val income = t.kind == TxnKind.INCOME
            recent.custom(moduleRow(
                icon = ExUi.categoryIcon(t.category),
                iconColor = if (income) R.color.st_good else ExUi.categoryColor(t.category),
                name = if (t.kind == TxnKind.TRANSFER) ExUi.kindLabel(this, t.kind) else ExUi.txnCategoryLabel(this, t),
                sub = listOf(t.note.trim(), t.localDate.format(dfmt)).filter { it.isNotEmpty() }.joinToString(" · "),
                value = if (t.kind == TxnKind.TRANSFER) Money.formatShort(t.amountMinor, t.currency)
                    else Money.formatSigned(t.amountMinor, t.currency, income),
                valueColor = if (income) R.color.st_good else R.color.st_text,
            ), 12, 12)
        }
        addSecondaryButton(getString(R.string.ex_cf_view_all)) { open(TransactionsActivity::class.java) }
        addPrimaryButton(getString(R.string.ex_home_add)).setOnClickListener { open(AddExpenseActivity::class.java) }
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    private companion object {
        /** Entries shown under Recent; the rest are a tap away in Transactions. */
        const val RECENT = 5
    }
}
