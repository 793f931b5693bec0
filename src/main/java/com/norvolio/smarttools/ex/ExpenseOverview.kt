package com.norvolio.smarttools.ex

import android.content.Context
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleHeroNumber
import java.time.LocalDate

/**
 * The Expenses hub's header: what the current budget period has cost so far against the budget,
 * with the period's income and the net balance of all accounts. Tapping it runs [onClick] (the
 * hub opens Expenses Home). Appended to the screen's content.
 */
fun BaseToolActivity.expenseOverviewHero(onClick: () -> Unit) {
    val cur = ExpenseStore.currency(this)
    val period = ExpenseMath.periodFor(LocalDate.now(), ExpenseStore.monthStartsOn(this))
    val txns = ExpenseStore.transactions(this)
    val spent = ExpenseStore.spendInPeriod(this, period, txns)
    moduleHeroNumber(
        getString(R.string.ex_ov_title, period.label),
        Money.format(spent, cur),
        budgetLine(this, spent, ExpenseStore.totalBudget(this), cur),
        listOf(
            getString(R.string.ex_home_income) to Money.formatShort(ExpenseStore.incomeInPeriod(this, period, txns), cur),
            getString(R.string.ex_ov_net_balance) to Money.formatShort(ExpenseStore.netBalance(this), cur),
        ),
        onClick,
    )
}

/**
 * How [spent] stands against the period's [budget]: what is left of it, how far it is overshot,
 * or that no budget is set. The hub's hero, Expenses Home and the widget share this line.
 */
fun budgetLine(context: Context, spent: Long, budget: Long, cur: String): String {
    val left = ExpenseMath.leftToSpend(spent, budget)
    return when {
        budget <= 0L -> context.getString(R.string.ex_ov_no_budget)
        left >= 0L -> context.getString(R.string.ex_ov_left, Money.format(left, cur), Money.format(budget, cur))
        else -> context.getString(R.string.ex_ov_over, Money.format(-left, cur), Money.format(budget, cur))
    }
}
