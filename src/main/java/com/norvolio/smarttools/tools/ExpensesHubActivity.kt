/*
 * Expense-tool hub built on ModuleHubActivity: it declares a primary and a secondary item plus
 * four titled groups of items, each pairing an English name, icon name, target activity, caption
 * and colour. badgeFor turns ExpenseStore list sizes into badge text, and renderHeader adds an
 * overview hero only once the store holds data.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.expenseOverviewHero

class ExpensesHubActivity : ModuleHubActivity() {
    /**
     * Only positive counts become text, so 3 gives "3" while 0 gives null.
     */
    private fun badgeText(count: Int): String? = count.takeIf { it > 0 }?.toString()

    /**
     * Matching is by the englishName string, so renaming an item below without changing its case
     * here drops that item's badge. Names not listed, such as "Add Expense", "Expense Reports" or
     * "Export & Backup", get null. Each call reads the store afresh and uses the returned list's
     * size.
     */
    override fun badgeFor(item: HubItem): String? = when (item.englishName) {
        "Transactions" -> badgeText(ExpenseStore.transactions(this).size)
        "Budgets" -> badgeText(ExpenseStore.budgets(this).size)
        "Bills & Recurring" -> badgeText(ExpenseStore.bills(this).size)
        "Split & Shared" -> badgeText(ExpenseStore.groups(this).size)
        "Accounts & Wallets" -> badgeText(ExpenseStore.accounts(this).size)
        "Income & Cashflow" -> badgeText(ExpenseStore.incomeSources(this).size)
        "Savings Goals" -> badgeText(ExpenseStore.goals(this).size)
        else -> null
    }

    override val toolTitle get() = getString(R.string.ex_hub_title)

    override val primary = HubItem("Add Expense", "ic_tool_add_expense", AddExpenseActivity::class.java, R.string.ex_hub_cap_add, R.color.st_rec_1)
    /**
     * Its englishName "Transactions" matches the first case in badgeFor, so this item maps to the
     * transaction count.
     */
    override val secondary = HubItem("Transactions", "ic_tool_transactions", TransactionsActivity::class.java, R.string.ex_hub_cap_txns, R.color.st_rec_8)

    override fun renderHeader() {
        // An empty store skips the hero entirely, leaving no header content from this method.
        if (ExpenseStore.isEmpty(this)) return
        // Tapping the hero opens the same ExpensesHomeActivity that the insight group also lists.
        expenseOverviewHero { startActivity(Intent(this, ExpensesHomeActivity::class.java)) }
    }

    /**
     * Groups and their items are declared in display order, and each group's title comes from a
     * string resource.
     */
    override val groups = listOf(
        HubGroup(R.string.ex_hub_group_plan, listOf(
            HubItem("Budgets", "ic_tool_budgets", BudgetsActivity::class.java, R.string.ex_hub_cap_budgets, R.color.st_rec_3),
            HubItem("Bills & Recurring", "ic_tool_bills", BillsRecurringActivity::class.java, R.string.ex_hub_cap_bills, R.color.st_rec_5),
            HubItem("Savings Goals", "ic_tool_goals", SavingsGoalsActivity::class.java, R.string.ex_hub_cap_goals, R.color.st_rec_6),
            HubItem("Income & Cashflow", "ic_tool_cashflow", IncomeCashflowActivity::class.java, R.string.ex_hub_cap_income, R.color.st_rec_2),
        )),
        HubGroup(R.string.ex_hub_group_money, listOf(
            HubItem("Accounts & Wallets", "ic_tool_accounts", AccountsWalletsActivity::class.java, R.string.ex_hub_cap_accounts, R.color.st_rec_7),
            HubItem("Split & Shared", "ic_tool_split", SplitSharedActivity::class.java, R.string.ex_hub_cap_split, R.color.st_rec_4),
        )),
        HubGroup(R.string.ex_hub_group_insight, listOf(
            HubItem("Expenses Home", "ic_tool_expenses_home", ExpensesHomeActivity::class.java, R.string.ex_hub_cap_home, R.color.st_rec_1),
            HubItem("Expense Reports", "ic_tool_reports", ReportsActivity::class.java, R.string.ex_hub_cap_reports, R.color.st_rec_2),
        )),
        HubGroup(R.string.ex_hub_group_more, listOf(
            HubItem("Expense Widgets & Reminders", "ic_tool_widgets", ExpenseWidgetsRemindersActivity::class.java, R.string.ex_hub_cap_widgets, R.color.st_rec_8),
            HubItem("Export & Backup", "ic_tool_export_backup", ExportBackupActivity::class.java, R.string.ex_hub_cap_backup, R.color.st_rec_6),
        )),
    )
}
