package com.norvolio.smarttools.tools

import android.text.InputType
import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Budget
import com.norvolio.smarttools.ex.CatChoice
import com.norvolio.smarttools.ex.ExCategory
import com.norvolio.smarttools.ex.ExTone
import com.norvolio.smarttools.ex.ExUi
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.customCategoryActions
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.promptNewCategoryName
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.LinearProgressView
import java.time.LocalDate

/**
 * Budgets: a spending cap per category (built-in or the person's own) for the budget month, how
 * much of each is used, what is left and what may still be spent per day; the day the budget
 * month starts on; and the custom categories themselves (new, rename, remove).
 */
class BudgetsActivity : BaseToolActivity() {

    private var built = false

    override fun buildContent() { built = true; render() }

    /** Spending logged elsewhere moves the bars on return. */
    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        content.removeAllViews()
        val cur = ExpenseStore.currency(this)
        val today = LocalDate.now()
        val period = ExpenseMath.periodFor(today, ExpenseStore.monthStartsOn(this))
        val remaining = (period.endDay - today.toEpochDay() + 1).toInt()
        val txns = ExpenseStore.transactions(this)
        val budgets = ExpenseStore.budgets(this)

        if (budgets.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_budgets, getString(R.string.ex_budgets_empty_title),
                getString(R.string.ex_budgets_empty_body))
        } else {
            val total = ExpenseStore.totalBudget(this)
            // The hero sums the budget lines only, so spend outside any budgeted category stays out.
            val spent = budgets.sumOf { ExpenseStore.spendForBudget(this, it, period, txns) }
            moduleHeroNumber(getString(R.string.ex_budgets_hero, period.label),
                Money.format(ExpenseMath.leftToSpend(spent, total), cur),
                getString(R.string.ex_budgets_hero_sub, Money.format(spent, cur), Money.format(total, cur)),
                listOf(getString(R.string.ex_home_per_day) to Money.formatShort(ExpenseMath.dailyAllowance(spent, total, remaining), cur),
                    getString(R.string.ex_budgets_used) to "${ExpenseMath.usedPct(spent, total)}%"))
            val over = budgets.count { ExpenseMath.toneOf(ExpenseStore.spendForBudget(this, it, period, txns), it.capMinor) == ExTone.DANGER }
            if (over > 0) addInfoCard(R.drawable.ic_alert_triangle,
                resources.getQuantityString(R.plurals.ex_budgets_over, over, over), R.color.st_danger)
            sectionLabel(getString(R.string.ex_budgets_lines))
            val card = addCard(0)
            budgets.forEach { b -> card.custom(budgetRow(b, ExpenseStore.spendForBudget(this, b, period, txns), remaining, cur), 12, 12) }
        }
        addPrimaryButton(getString(R.string.ex_budgets_add)).setOnClickListener { pickCategory() }

        sectionLabel(getString(R.string.ex_budgets_settings))
        addSelectRow(getString(R.string.ex_budgets_month_start), monthStartLabel(ExpenseStore.monthStartsOn(this)))
            .onClick { pickMonthStart() }

        sectionLabel(getString(R.string.ex_budgets_custom))
        val customs = ExpenseStore.customCategories(this)
        if (customs.isEmpty()) addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_budgets_custom_none), R.color.st_sub)
        else {
            val card = addCard(0)
            customs.forEach { c ->
                card.custom(moduleRow(ExUi.categoryIcon(ExCategory.OTHER), R.color.st_accent, glyph = c.glyph, name = c.name,
                    sub = getString(R.string.ex_budgets_custom_hint)) {
                    customCategoryActions(this, c, onRenamed = { render() }, onRemoved = { render() })
                }, 10, 10)
            }
        }
        addSecondaryButton(getString(R.string.ex_budgets_add_category)) { promptNewCategoryName(this) { render() } }
    }

    /** A budget line: spent of cap, a bar in the line's tone, and what is left (or overshot). */
    private fun budgetRow(b: Budget, spent: Long, remaining: Int, cur: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val tone = ExUi.toneColor(ExpenseMath.toneOf(spent, b.capMinor))
        val left = ExpenseMath.leftToSpend(spent, b.capMinor)
        addView(moduleRow(
            icon = ExUi.categoryIcon(b.category),
            iconColor = if (b.choice.isCustom) R.color.st_accent else ExUi.categoryColor(b.category),
            glyph = if (b.choice.isCustom) ExpenseStore.customEmoji(this@BudgetsActivity, b.customLabel).ifBlank { "🏷" } else null,
            name = label(b.choice),
            sub = getString(R.string.ex_budgets_line_sub, Money.formatShort(spent, cur), Money.formatShort(b.capMinor, cur),
                ExpenseMath.usedPct(spent, b.capMinor)),
            value = Money.formatShort(if (left >= 0) left else -left, cur),
            valueColor = tone,
            valueSub = if (left >= 0) getString(R.string.ex_budgets_per_day,
                Money.formatShort(ExpenseMath.dailyAllowance(spent, b.capMinor, remaining), cur))
                else getString(R.string.ex_budgets_over_by),
        ) { editBudget(b.choice, b.capMinor) })
        addView(LinearProgressView(context).apply {
            progress = (ExpenseMath.usedPct(spent, b.capMinor) / 100f).coerceIn(0f, 1f)
            fillColor = colorInt(tone)
            barHeightDp = 6
        }, LinearLayout.LayoutParams(-1, dp(6)).apply { topMargin = dp(8) })
    }

    private fun label(choice: CatChoice) =
        if (choice.isCustom) choice.custom.trim() else ExUi.categoryLabel(this, choice.category)

    /** Step one of a new line: the category, built-in or custom (new ones can be made here). */
    private fun pickCategory() {
        moduleSheet(getString(R.string.ex_budgets_pick_category), scrollable = true) { sheet, dialog ->
            sheet.addView(ExUi.categoryGrid(this, null, ExpenseStore.customCategories(this),
                addLabel = getString(R.string.ex_budgets_add_category),
                onAdd = { dialog.dismiss(); promptNewCategoryName(this) { name -> editBudget(CatChoice(ExCategory.OTHER, name), 0L) } },
                onPick = { choice ->
                    dialog.dismiss()
                    editBudget(choice, ExpenseStore.budgets(this).firstOrNull { it.choice.matches(choice) }?.capMinor ?: 0L)
                }), LinearLayout.LayoutParams(-1, -2))
        }.show()
    }

    /** Sets the cap of [choice]'s line; an existing line ([capMinor] > 0) can also be removed. */
    private fun editBudget(choice: CatChoice, capMinor: Long) {
        val cur = ExpenseStore.currency(this)
        val field = sheetField(getString(R.string.ex_budgets_cap_hint), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (capMinor > 0L) Money.formatPlain(capMinor, cur) else "")
        moduleSheet(label(choice)) { sheet, dialog ->
            sheet.addView(sheetLabelled(getString(R.string.ex_budgets_cap, Money.symbol(cur)), field.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            sheet.addView(sheetAction(getString(R.string.ex_add_save), primary = true) {
                val minor = Money.parse(field.text(), cur)
                if (minor == null || minor <= 0L) { toast(getString(R.string.ex_add_enter_amount)); return@sheetAction }
                ExpenseStore.setBudget(this, choice, minor)
                dialog.dismiss(); render()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
            if (capMinor > 0L) sheet.addView(sheetAction(getString(R.string.ex_budgets_remove)) {
                // A cap of 0 clears the line.
                ExpenseStore.setBudget(this, choice, 0L)
                dialog.dismiss(); render()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }.show()
    }

    private fun monthStartLabel(day: Int) =
        if (day == 1) getString(R.string.ex_budgets_calendar_month) else getString(R.string.ex_budgets_day_n, day)

    /** Days 1–28: every month has them, so the budget month starts on the same day each time. */
    private fun pickMonthStart() {
        val current = ExpenseStore.monthStartsOn(this)
        moduleSheet(getString(R.string.ex_budgets_month_start), scrollable = true) { sheet, dialog ->
            (1..28).forEach { day ->
                sheet.addView(sheetChoiceRow(monthStartLabel(day), day == current) {
                    ExpenseStore.setMonthStartsOn(this, day)
                    dialog.dismiss(); render()
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            }
        }.show()
    }
}
