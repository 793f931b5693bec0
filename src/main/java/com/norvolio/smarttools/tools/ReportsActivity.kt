/*
 * Builds a spending report for a chosen window of budget periods and redraws it from scratch on
 * every render. render reads all transactions once, works out the window's periods and an equally
 * long window just before them, and sums spend and income per period. It then adds the range
 * selector, a hero total with its change and savings rate, the category breakdown and, for windows
 * longer than one period, the trend and income-against-spend charts. The only state is the
 * selected range index and a flag that buildContent has run. Picking a range or resuming the
 * activity renders again.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.ExCategory
import com.norvolio.smarttools.ex.ExPeriod
import com.norvolio.smarttools.ex.ExUi
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleBarRow
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.DonutView
import com.norvolio.smarttools.view.DualBarChartView
import com.norvolio.smarttools.view.TrendAreaChartView
import java.time.LocalDate

/**
 * Expense Reports over one budget period or the last 3, 6 or 12: total spend against the window
 * before, income and savings rate, where the money went by category, and per period the spending
 * trend and income against spending. Without Pro the history stops at the last 2 periods, as in
 * Income & Cashflow.
 */
class ReportsActivity : BaseToolActivity() {

    /** Periods per choice of the range selector, in its order. */
    private val ranges = listOf(1, 3, 6, 12)
    /**
     * Index into ranges, not a period count: 0 selects a single period and 3 selects twelve.
     */
    private var range = 0
    /**
     * Set by buildContent, so onResume re-renders only once the first build has happened.
     */
    private var built = false

    override fun buildContent() { built = true; render() }

    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        // Each pass rebuilds the whole screen. Without this, a range change would stack a second
        // report under the first.
        content.removeAllViews()
        val txns = ExpenseStore.transactions(this)
        // With no transactions at all, only the empty state is shown, without even the range
        // selector.
        if (txns.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_reports, getString(R.string.ex_reports_empty_title),
                getString(R.string.ex_reports_empty_body))
            return
        }
        val cur = ExpenseStore.currency(this)
        val today = LocalDate.now()
        val monthStart = ExpenseStore.monthStartsOn(this)
        // Free history reaches back 2 periods; Pro sees the whole range asked for.
        val count = if (Pro.isActive(this)) ranges[range] else minOf(ranges[range], 2)
        // Oldest first; the window before holds as many periods, ending where this one begins.
        val periods = (count - 1 downTo 0).map { ExpenseMath.periodOffset(today, monthStart, -it) }
        // Example with count 3: periods use offsets -2, -1 and 0, and before uses -5, -4 and -3.
        // Both lists run oldest first and hold the same number of periods.
        val before = (2 * count - 1 downTo count).map { ExpenseMath.periodOffset(today, monthStart, -it) }
        // spend and income run parallel to periods, index for index, which the bar chart below
        // relies on.
        val spend = periods.map { ExpenseStore.spendInPeriod(this, it, txns) }
        val income = periods.map { ExpenseStore.incomeInPeriod(this, it, txns) }
        val totalSpend = spend.sum()
        val totalIncome = income.sum()

        addSegmented(listOf(getString(R.string.ex_cf_range_month), getString(R.string.ex_cf_range_3m),
            getString(R.string.ex_cf_range_6m), getString(R.string.ex_cf_range_year)), range, 0)
            .onChange { if (it != range) { range = it; render() } }
        // Only true without Pro on the 3, 6 or 12 choices. The comparison window is clipped to the
        // same count.
        if (count < ranges[range]) addInfoCard(R.drawable.ic_info_circle, getString(R.string.pro_history_limited_note), R.color.st_sub)

        // A null delta shows the no-comparison text. Otherwise the sign picks "more" or "less" and
        // the text shows the absolute value.
        val delta = ExpenseMath.deltaPct(totalSpend, before.sumOf { ExpenseStore.spendInPeriod(this, it, txns) })
        // A null rate is shown as a dash.
        val rate = ExpenseMath.savingsRatePct(totalIncome, totalSpend)
        moduleHeroNumber(getString(R.string.ex_reports_spent, windowLabel(periods)), Money.format(totalSpend, cur),
            delta?.let { getString(if (it > 0) R.string.ex_reports_more else R.string.ex_reports_less, kotlin.math.abs(it)) }
                ?: getString(R.string.ex_reports_no_compare),
            listOf(getString(R.string.ex_home_income) to Money.formatShort(totalIncome, cur),
                getString(R.string.ex_cf_savings_rate) to (rate?.let { "$it%" } ?: "—")))

        val foreign = ExpenseStore.foreignCount(this, txns)
        if (foreign > 0) addInfoCard(R.drawable.ic_info_circle,
            resources.getQuantityString(R.plurals.ex_home_foreign_excluded, foreign, foreign, cur), R.color.st_sub)

        renderCategories(periods, totalSpend, cur)

        // A single period has nothing to chart, so the trend and income-against-spend sections are
        // left out.
        if (periods.size > 1) {
            sectionLabel(getString(R.string.ex_reports_trend))
            content.addView(TrendAreaChartView(this).apply {
                setData(spend.map { it.toFloat() }.toFloatArray(), colorInt(R.color.st_danger))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            sectionLabel(getString(R.string.ex_reports_in_vs_out))
            content.addView(DualBarChartView(this).apply {
                colorA = colorInt(R.color.st_good); colorB = colorInt(R.color.st_danger)
                // Bars are labelled with the first three letters of the start month's enum name,
                // for example "MAR", in the same order as periods.
                setData(periods.indices.map { i ->
                    DualBarChartView.Group(periods[i].start.month.name.take(3), income[i].toFloat(), spend[i].toFloat())
                }, 150)
            }, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(6) })
            content.addView(buildLegend(listOf(
                SplitPart(getString(R.string.ex_home_income), 1.0, colorInt(R.color.st_good)),
                SplitPart(getString(R.string.ex_cashflow_spend), 1.0, colorInt(R.color.st_danger)),
            )), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
    }

    /** The window's spend per category as a donut with its key, then one share bar each. */
    private fun renderCategories(periods: List<ExPeriod>, total: Long, cur: String) {
        sectionLabel(getString(R.string.ex_home_by_category))
        // Spend per category is merged across every period of the window by adding each period's
        // amounts.
        val byCategory = mutableMapOf<ExCategory, Long>()
        periods.forEach { p ->
            ExpenseStore.spendByCategory(this, p).forEach { (c, v) -> byCategory[c] = (byCategory[c] ?: 0L) + v }
        }
        // Checked after merging. A window with no spend gets a note instead of a donut, which also
        // keeps the division by total below from being zero.
        if (total <= 0L) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_reports_no_spend), R.color.st_sub)
            return
        }
        // Largest first; the donut segments and the bars below share this order and each
        // category's color.
        val rows = byCategory.entries.sortedByDescending { it.value }
        content.addView(DonutView(this).apply {
            setSegments(rows.map { DonutView.Segment(it.value.toDouble(), colorInt(ExUi.categoryColor(it.key))) })
            centerText = Money.formatShort(total, cur)
            subText = getString(R.string.ex_cashflow_spend)
        }, LinearLayout.LayoutParams(-1, dp(180)).apply { topMargin = dp(8) })
        val card = addCard()
        // The percentage uses integer division and truncates: 333 of 1000 shows 33%, while the bar
        // fill gets 0.333.
        rows.forEach { (category, amount) ->
            card.custom(moduleBarRow(ExUi.categoryIcon(category), ExUi.categoryLabel(this, category),
                "${Money.formatShort(amount, cur)} · ${amount * 100 / total}%", amount.toFloat() / total,
                ExUi.categoryColor(category)), 12, 12)
        }
    }

    /** The single period's own label, else its first and last months ("Mar – Aug"). */
    private fun windowLabel(periods: List<ExPeriod>): String =
        if (periods.size == 1) periods.first().label
        else month(periods.first()) + " – " + month(periods.last())

    /**
     * Turns the enum name into title case: MARCH becomes "Mar".
     */
    private fun month(p: ExPeriod) = p.start.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
}
