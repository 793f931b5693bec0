/*
 * Shows the user's income against their spending and manages saved income sources, in two tabs:
 * Cashflow and Sources. The Cashflow tab sums income and spending over a run of budget periods set
 * by the selected range. It compares them with the run of the same length just before, through a
 * hero, a chart, metric cards, an insight and a recent-income list. The Sources tab groups
 * ledger-currency income by label and merges those groups with the saved sources. Every state
 * change updates the tab or range field, or writes to ExpenseStore, and then calls render, which
 * clears the content and rebuilds it from the store. The add and edit sheet holds the type, colour
 * and primary choice in Ref holders that the sheet, the nested type sheet and the redraw actions
 * all share, and it writes them to the store only on save.
 */
package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.ExPeriod
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.IncomeSource
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.SourceType
import com.norvolio.smarttools.ex.Txn
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.SheetField
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleIconChip
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabel
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.ui.tint14
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.DualBarChartView
import com.norvolio.smarttools.view.LinearProgressView
import com.norvolio.smarttools.view.RingGaugeView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Income & Cashflow: net cashflow, savings rate, period trend, and a
 * per-source breakdown of the user's income, plus adding and editing
 * saved income sources.
 */
class IncomeCashflowActivity : BaseToolActivity() {

    /**
     * The number of consecutive budget periods, ending with the current one, that the Cashflow tab
     * covers. periodsForRange caps it at 2 when Pro is not active.
     */
    enum class Range(val periods: Int) { MONTH(1), M3(3), M6(6), YEAR(12) }
    private var tab = 0   // 0 = Cashflow, 1 = Sources
    /**
     * Keeps its value across renders and tab switches, so switching to Sources and back keeps the
     * chosen range.
     */
    private var range = Range.MONTH
    /**
     * Set by the first buildContent. Until then onResume does not render, so the first resume does
     * not build the screen a second time. Later resumes, such as returning from the add-income
     * screen, rebuild so that new transactions show.
     */
    private var built = false
    /**
     * Used for recent-income rows: day without padding, short month name and four-digit year, with
     * the month text in the default locale.
     */
    private val dfmt = DateTimeFormatter.ofPattern("d MMM yyyy")

    override val toolTitle: String get() = getString(R.string.ex_cashflow_title)
    override fun buildContent() { built = true; render() }
    override fun onResume() { super.onResume(); if (built) render() }

    // ---------- shell ----------

    private fun render() {
        // Every render starts from an empty content view, so each view below reflects the current
        // store, tab and range, and nothing is added twice.
        content.removeAllViews()
        // The segmented control is rebuilt on each render with the current tab as its selected
        // index.
        addSegmented(listOf(getString(R.string.ex_cashflow_tab),
            getString(R.string.ex_cashflow_sources)), tab, 0).onChange { IncomeCashflowTabChangeAction(this).invoke(it) }
        // This list only feeds the empty-state check. Each tab loads the transactions again for
        // itself.
        val txns = ExpenseStore.transactions(this)
        val incomeCount = ExpenseStore.incomeOf(txns).size
        // The empty state needs both no income transactions at all (any date, any currency) and no
        // saved sources. Spending alone still shows the empty state.
        if (incomeCount == 0 && ExpenseStore.incomeSources(this).isEmpty()) {   // nothing tracked yet (no income, no sources)
            moduleEmptyState(
                R.drawable.ic_tool_cashflow,
                getString(R.string.ex_cashflow_empty_title),
                getString(R.string.ex_cashflow_empty_body)
            )
            // The early return means that neither tab draws until something exists.
            addPrimaryButton(getString(R.string.ex_cf_add_income)).setOnClickListener(IncomeCashflowEmptyAddClickListener(this))
            return
        }
        when (tab) {                             // income exists (or sources set up)
            0 -> renderCashflow()
            else -> renderSources()
        }
    }

    /**
     * Opens the add-expense screen in income mode through the "kind_income" extra. No result is
     * read back; onResume re-renders when the user returns.
     */
    private fun addIncome() =
        startActivity(Intent(this, AddExpenseActivity::class.java).putExtra("kind_income", true))

    // ---------- Cashflow tab ----------

    private fun renderCashflow() {
        val cur = ExpenseStore.currency(this)
        val today = LocalDate.now()
        val ms = ExpenseStore.monthStartsOn(this)
        val all = ExpenseStore.transactions(this)
        // Oldest period first, so first() is the start of the range and last() is the current
        // period.
        val periods = periodsForRange(today, ms)
        // Income and spending are summed over every period in the range. With M3 and Pro active,
        // for example, that is the current period and the two before it.
        val income = periods.sumOf { ExpenseStore.incomeInPeriod(this, it, all) }
        val spend = periods.sumOf { ExpenseStore.spendInPeriod(this, it, all) }
        // The rate can be null, and that null hides the ring and the rate delta further down.
        val rate = ExpenseMath.savingsRatePct(income, spend)

        renderCashflowHero(periods, income, spend, rate, cur)
        renderRangeChips()
        sectionLabel(getString(R.string.ex_cf_trend))
        // A non-Pro user who picks 6M or Year still sees only 2 periods, so this note explains the
        // shorter chart. MONTH (1) and M3 (3) are treated differently: M3 shows the note, MONTH
        // does not.
        if (!Pro.isActive(this) && range.periods > 2)
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.pro_history_limited_note),
                R.color.st_sub)
        // One chart group per period. The label is the first three letters of the start month's
        // enum name, such as "JAN" from JANUARY, with income as bar A in the good colour and
        // spending as bar B in the danger colour.
        content.addView(DualBarChartView(this).apply {
            colorA = colorInt(R.color.st_good); colorB = colorInt(R.color.st_danger)
            setData(periods.map { p ->
                DualBarChartView.Group(p.start.month.name.take(3),
                    ExpenseStore.incomeInPeriod(this@IncomeCashflowActivity, p, all).toFloat(),
                    ExpenseStore.spendInPeriod(this@IncomeCashflowActivity, p, all).toFloat())
            }, 150)
        }, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(6) })
        // The legend only names the two bar colours. Both parts get the same 1.0 value.
        content.addView(buildLegend(listOf(
            BaseToolActivity.SplitPart(getString(R.string.ex_home_income), 1.0, colorInt(R.color.st_good)),
            BaseToolActivity.SplitPart(getString(R.string.ex_cashflow_spend), 1.0, colorInt(R.color.st_danger)),
        )), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        // Order of the rest of the tab: metric cards, then the insight card, then recent income,
        // then the add button. Each helper appends to content.
        renderMetricCards(periods, income, spend, rate, cur, all)
        renderInsight(periods, income, spend, cur, all)
        renderRecentIncome(periods, cur, all)
        addPrimaryButton(getString(R.string.ex_cf_add_income))
            .setOnClickListener(IncomeCashflowAddIncomeClickListener(this))
    }

    /** The net cashflow hero with a savings-rate ring. */
    private fun renderCashflowHero(periods: List<ExPeriod>, income: Long, spend: Long, rate: Int?, cur: String) {
        // The local range shadows the field. One period uses its own label. Longer runs read like
        // "JAN – MAR", from the start months of the first and last periods.
        val range = if (periods.size == 1) periods.first().label
            else periods.first().start.month.name.take(3) + " – " + periods.last().start.month.name.take(3)
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_hero)
            setPadding(dp(20), dp(18), dp(20), dp(18))
            val white = colorInt(R.color.st_white)
            addView(TextView(this@IncomeCashflowActivity).apply {
                text = getString(R.string.ex_cf_net_caption, range).uppercase()
                setTextColor(white); alpha = 0.82f; textSize = 11.5f; letterSpacing = 0.05f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(LinearLayout(this@IncomeCashflowActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(this@IncomeCashflowActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(this@IncomeCashflowActivity).apply {
                        // The net amount keeps its sign, so overspending shows as a negative
                        // figure.
                        text = Money.formatShort(income - spend, cur); setTextColor(white); textSize = 32f
                        // Auto-sizing from 32sp down to 19sp in 1sp steps keeps large amounts on
                        // the single allowed line.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 19, 32, 1, TypedValue.COMPLEX_UNIT_SP)
                        letterSpacing = -0.04f; maxLines = 1; setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
                    })
                    addView(TextView(this@IncomeCashflowActivity).apply {
                        text = getString(R.string.ex_cashflow_in_out,
                            Money.formatShort(income, cur), Money.formatShort(spend, cur))
                        setTextColor(white); alpha = 0.9f; textSize = 12f; maxLines = 1
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // No ring is drawn when savingsRatePct gave null.
                if (rate != null) {
                    addView(RingGaugeView(this@IncomeCashflowActivity).apply {
                        // The ring fill is clamped while the centre text is not. A rate of -25
                        // shows an empty ring labelled "-25%", and 140 shows a full ring labelled
                        // "140%".
                        progress = rate.coerceIn(0, 100) / 100f
                        centerText = "$rate%"; subText = getString(R.string.ex_cf_savings_rate)
                        // ARGB colours: white track at alpha 0x3D and sub-text at alpha 0xE6, both
                        // on the hero background.
                        arcColor = white; trackColor = 0x3DFFFFFF; textColor = white; subTextColor = 0xE6FFFFFF.toInt()
                    }, LinearLayout.LayoutParams(dp(96), dp(96)).apply { marginStart = dp(10) })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            addView(LinearLayout(this@IncomeCashflowActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(heroTile(white, R.drawable.ic_arrow_down, colorInt(R.color.st_on_hero_good),
                    Money.formatShort(income, cur), getString(R.string.ex_cf_total_income)),
                    LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(5) })
                addView(heroTile(white, R.drawable.ic_arrow_up, colorInt(R.color.st_on_hero_danger),
                    Money.formatShort(spend, cur), getString(R.string.ex_cf_total_expenses)),
                    LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(5) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
    }

    /**
     * A compact tile with a tinted arrow icon and the value above its label, on a white fill with
     * alpha 0x29 so the hero shows through.
     */
    private fun heroTile(textColor: Int, icon: Int, iconTint: Int, value: String, label: String): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(11), dp(12), dp(11))
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0x29FFFFFF) }
            addView(ImageView(context).apply { setImageResource(icon); setColorFilter(iconTint) },
                LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(9) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = value; setTextColor(textColor); textSize = 14f; maxLines = 1; setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD) })
                addView(TextView(context).apply { text = label; setTextColor(textColor); alpha = 0.82f; textSize = 10.5f; maxLines = 1 },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(1) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }

    /**
     * At most one insight card, or none at all. Overspending wins over the comparison with the
     * previous periods.
     */
    private fun renderInsight(periods: List<ExPeriod>, income: Long, spend: Long, cur: String, txns: List<Txn>) {
        val net = income - spend
        // When net is negative the card shows the overspent amount as a positive number. A net of
        // -300 gives a body with formatShort(300).
        if (net < 0) {   // overspent: red insight instead of the comparison
            insightCard("⚠️", getString(R.string.ex_cf_insight_over_title),
                getString(R.string.ex_cf_insight_over_body, Money.formatShort(-net, cur)), R.color.st_danger)
            return
        }
        // The previous run is empty only when periods is empty, and then there is nothing to
        // compare.
        val prev = previousPeriods(periods); if (prev.isEmpty()) return
        val pIncome = prev.sumOf { ExpenseStore.incomeInPeriod(this, it, txns) }
        val pSpend = prev.sumOf { ExpenseStore.spendInPeriod(this, it, txns) }
        // The card is skipped when the earlier run has no income; with pIncome at 0 the second
        // test only holds if pSpend is also 0, so both must be zero.
        if (pIncome == 0L && pIncome - pSpend == 0L) return   // nothing recorded to compare against
        // The difference is this run's net minus the earlier net. A net of 500 against 300 gives
        // +200 and the up card. Against 800 it gives -300, and the down card shows 300. Equal nets
        // give no card.
        val diff = net - (pIncome - pSpend); if (diff == 0L) return
        if (diff > 0) insightCard("🎉", getString(R.string.ex_cf_insight_up_title),
            getString(R.string.ex_cf_insight_up_body, Money.formatShort(diff, cur)), R.color.st_good)
        else insightCard("📉", getString(R.string.ex_cf_insight_down_title),
            getString(R.string.ex_cf_insight_down_body, Money.formatShort(-diff, cur)), R.color.st_warn)
    }

    /** 2×2 metric cards (income, expenses, net cashflow, savings rate) with a delta against the previous periods. */
    private fun renderMetricCards(periods: List<ExPeriod>, income: Long, spend: Long, rate: Int?, cur: String, txns: List<Txn>) {
        // The same-length window just before the shown periods, for the deltas. With MONTH that is
        // last month alone.
        val prev = previousPeriods(periods)
        val pIncome = prev.sumOf { ExpenseStore.incomeInPeriod(this, it, txns) }
        val pSpend = prev.sumOf { ExpenseStore.spendInPeriod(this, it, txns) }
        val pRate = ExpenseMath.savingsRatePct(pIncome, pSpend)
        // The "vs" text names the start month of the earliest previous period. It is empty only
        // when there are no previous periods, and then metricCard hides every delta.
        val last = prev.firstOrNull()?.start?.month?.name?.take(3) ?: ""
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(metricRow(
                metricCard(last, getString(R.string.ex_cf_total_income), Money.formatShort(income, cur), colorInt(R.color.st_good), ExpenseMath.deltaPct(income, pIncome), true),
                metricCard(last, getString(R.string.ex_cf_total_expenses), Money.formatShort(spend, cur), colorInt(R.color.st_danger), ExpenseMath.deltaPct(spend, pSpend), false)),
                LinearLayout.LayoutParams(-1, -2))
            val net = income - spend
            addView(metricRow(
                metricCard(last, getString(R.string.ex_cf_net), Money.formatShort(net, cur), colorInt(R.color.st_accent), ExpenseMath.deltaPct(net, pIncome - pSpend), true),
                metricCard(last, getString(R.string.ex_cf_savings_rate), rate?.let { "$it%" } ?: "—", colorInt(R.color.st_accent),
                    if (rate != null && pRate != null) rate - pRate else null, true)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
    }

    /**
     * upGood says which direction is good: true for income, net and rate, and false for expenses,
     * so rising spending is red.
     */
    private fun metricCard(last: String, label: String, value: String, tint: Int, delta: Int?, upGood: Boolean): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(13), dp(12), dp(13), dp(12))
            background = GradientDrawable().apply { cornerRadius = dp(15).toFloat(); setColor(colorInt(R.color.st_surface)); setStroke(dp(1), colorInt(R.color.st_border)) }
            addView(TextView(context).apply { text = label; textSize = 11f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTextColor(colorInt(R.color.st_sub)) })
            addView(TextView(context).apply { text = value; textSize = 16f; maxLines = 1; setTextColor(tint); setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            // The delta line is drawn only when there is a delta and a month to name. Otherwise
            // the card has just the label and the value.
            if (delta != null && last.isNotEmpty()) {
                // Zero counts as up, and it is good in both modes. An expenses delta of 12 shows
                // "▲ 12%" in red, and -8 shows "▼ 8%" in green.
                val up = delta >= 0
                val good = if (upGood) delta >= 0 else delta <= 0
                addView(TextView(context).apply {
                    text = "${if (up) "▲" else "▼"} ${abs(delta)}% ${getString(R.string.ex_cf_vs_prev, last)}"
                    textSize = 10.5f; maxLines = 1; setTextColor(colorInt(if (good) R.color.st_good else R.color.st_danger))
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
            }
        }

    /**
     * Both cards get weight 1 and zero width, so they split the row evenly. The match-parent
     * height lets them stretch to the row's height.
     */
    private fun metricRow(a: View, b: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(a, LinearLayout.LayoutParams(0, -1, 1f).apply { marginEnd = dp(5) })
        addView(b, LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(5) })
    }

    /** Segmented Month / 3M / 6M / Year selector. */
    private fun renderRangeChips() {
        // All four chips get weight 1, so they share the pill evenly. Only the chip for the
        // current range gets the accent fill; the others get colour 0, which is transparent.
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(colorInt(R.color.st_field)) }
            listOf(Range.MONTH to getString(R.string.ex_cf_range_month),
                Range.M3 to getString(R.string.ex_cf_range_3m),
                Range.M6 to getString(R.string.ex_cf_range_6m),
                Range.YEAR to getString(R.string.ex_cf_range_year)).forEach { (r, label) ->
                val on = r == range
                addView(TextView(context).apply {
                    text = label; gravity = Gravity.CENTER; textSize = 12.5f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(4), dp(9), dp(4), dp(9))
                    isClickable = true
                    setTextColor(colorInt(if (on) R.color.st_on_accent else R.color.st_sub))
                    setTypeface(typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
                    background = GradientDrawable().apply { cornerRadius = dp(11).toFloat(); setColor(if (on) colorInt(R.color.st_accent) else 0) }
                    // The listener carries its own Range, so each chip knows which range it
                    // selects.
                    setOnClickListener(IncomeCashflowRangeChipClickListener(this@IncomeCashflowActivity, r))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }

    private fun renderRecentIncome(periods: List<ExPeriod>, cur: String, txns: List<Txn>) {
        // The window runs from the first day of the oldest period to the last day of the current
        // one, both ends included. An empty period list draws nothing, not even the header.
        val s = periods.firstOrNull()?.startDay ?: return
        val e = periods.last().endDay
        // At most five rows, taken in the order incomeOf returns them, after the date filter.
        val rows = ExpenseStore.incomeOf(txns).filter { it.date in s..e }.take(5)
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@IncomeCashflowActivity).apply { text = getString(R.string.ex_cf_recent); textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_text)) },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@IncomeCashflowActivity).apply { text = getString(R.string.ex_cf_view_all); textSize = 12.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_accent)); isClickable = true
                setOnClickListener(IncomeCashflowViewAllClickListener(this@IncomeCashflowActivity)) },
                LinearLayout.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20); bottomMargin = dp(8) })
        // With no income in the window, the header and "view all" link still show, followed by an
        // info card instead of the list card.
        if (rows.isEmpty()) { addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_cf_no_recent), R.color.st_sub, 0); return }
        val card = addCard(0)
        rows.forEach { t ->
            val src = sourceFor(t)
            // A row takes the colour of its matching saved source, or the good colour when no
            // source matches its label.
            card.custom(moduleRow(
                R.drawable.ic_tool_cashflow, src?.let { swatch(it.colorIndex) } ?: R.color.st_good, null,
                labelOf(t), "${t.note.trim().ifEmpty { "—" }} · ${t.localDate.format(dfmt)}",
                // Recent rows are not narrowed to the ledger currency, so each shows its own.
                Money.formatShort(t.amountMinor, t.currency), R.color.st_good), 14, 12)
        }
    }

    /**
     * Picks the group label: the trimmed custom category, else the trimmed note, else the
     * unlabelled string. A blank category with the note " Bonus " gives "Bonus".
     */
    private fun labelOf(t: Txn) = t.customCategory.trim().ifBlank { t.note.trim() }
        .ifBlank { getString(R.string.ex_cashflow_unlabelled) }
    private fun periodsForRange(today: LocalDate, monthStart: Int): List<ExPeriod> {
        // Non-Pro users get at most 2 periods whatever the range says.
        val n = if (Pro.isActive(this)) range.periods else minOf(range.periods, 2)
        // Offsets run from -(n-1) up to 0, so the list is oldest first. Year with Pro gives
        // offsets -11 to 0, twelve periods.
        return (n - 1 downTo 0).map { ExpenseMath.periodOffset(today, monthStart, -it) }
    }

    private fun previousPeriods(periods: List<ExPeriod>): List<ExPeriod> {
        if (periods.isEmpty()) return emptyList()
        val ms = ExpenseStore.monthStartsOn(this); val today = LocalDate.now(); val n = periods.size
        // The same count of periods immediately before, also oldest first. For n = 3 the offsets
        // are -5, -4 and -3.
        return (2 * n - 1 downTo n).map { ExpenseMath.periodOffset(today, ms, -it) }
    }

    // ---------- Sources tab ----------

    private fun renderSources() {
        val cur = ExpenseStore.currency(this)
        // Only ledger-currency transactions count here, so every amount can be added together and
        // shown in cur.
        val income = ExpenseStore.ofLedgerCurrency(this, ExpenseStore.transactions(this))
            .let { ExpenseStore.incomeOf(it) }
        val sources = ExpenseStore.incomeSources(this)
        // Group income by its category (custom category, else the note).
        val byCat = income.groupBy { labelOf(it) }
            .mapValues { e -> e.value.sumOf { it.amountMinor } }
        // The total includes groups that match no saved source, so shares are of all income and
        // not just of saved sources.
        val incomeTotal = byCat.values.sum()   // total income (denominator)

        // Merge saved sources with the income categories so untracked income still shows
        // (edit/primary only on saved sources). Largest income first.
        data class Row(val name: String, val amount: Long, val source: IncomeSource?)
        // Each saved source takes the amount of the first group whose label equals its name
        // ignoring case, or 0. Groups that no source name matches become rows with a null source.
        val rows = (sources.map { s -> Row(s.name, byCat.entries.firstOrNull { it.key.equals(s.name, true) }?.value ?: 0L, s) } +
            byCat.entries.filter { e -> sources.none { it.name.equals(e.key, true) } }.map { Row(it.key, it.value, null) })
            .sortedByDescending { it.amount }

        // The count covers every row, including zero-income sources and untracked groups.
        renderSourcesHero(incomeTotal, rows.size, cur)
        sectionLabel(getString(R.string.ex_cashflow_by_source))
        addCard(0).also { c ->
            rows.forEach { r ->
                c.custom(sourceRow(r.name, r.amount, incomeTotal, r.source, cur), 14, 13)
            }
        }
        // "Add another income source" — outlined dashed accent button.
        content.addView(TextView(this).apply {
            text = "+  " + getString(R.string.ex_cf_add_source)
            gravity = Gravity.CENTER; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorInt(R.color.st_accent))
            setPadding(dp(12), dp(15), dp(12), dp(15)); isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dp(15).toFloat(); setColor(0)
                // The dash width of 6dp and gap of 4dp make the outline dashed. The fill is colour
                // 0, so it is transparent.
                setStroke(dp(1), colorInt(R.color.st_accent), dp(6).toFloat(), dp(4).toFloat())
            }
            setOnClickListener(IncomeCashflowAddSourceClickListener(this@IncomeCashflowActivity))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        // The explanatory insight is always the last item in this tab.
        insightCard("💡", getString(R.string.ex_cf_why_title), getString(R.string.ex_cf_why_body), R.color.st_accent)
    }

    /** Hero showing the grand total income and how many sources it spans. */
    private fun renderSourcesHero(total: Long, count: Int, cur: String) {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_hero)
            setPadding(dp(20), dp(18), dp(20), dp(18))
            val white = colorInt(R.color.st_white)
            addView(TextView(context).apply {
                text = getString(R.string.ex_cashflow_all_income).uppercase()
                setTextColor(white); alpha = 0.82f; textSize = 11.5f; letterSpacing = 0.05f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = Money.formatShort(total, cur); setTextColor(white); textSize = 32f
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 19, 32, 1, TypedValue.COMPLEX_UNIT_SP)
                maxLines = 1; letterSpacing = -0.04f; setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            addView(TextView(context).apply {
                // A count of exactly 1 uses the singular string. Any other count, 0 included, goes
                // into the plural format.
                text = if (count == 1) getString(R.string.ex_cf_from_source_one)
                    else getString(R.string.ex_cf_from_sources, count)
                setTextColor(white); alpha = 0.9f; textSize = 12.5f
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
    }

    /** Resolve a transaction to a defined source: by its custom category, else note. */
    private fun sourceFor(t: Txn): IncomeSource? {
        // Uses the same key as labelOf but without the unlabelled fallback, so a transaction with
        // no category and no note never matches a source.
        val key = t.customCategory.trim().ifBlank { t.note.trim() }
        if (key.isEmpty()) return null
        // Source names are trimmed and compared ignoring case, and the first match wins. The store
        // is read on each call, once per recent row.
        return ExpenseStore.incomeSources(this).firstOrNull { it.name.trim().equals(key, true) }
    }

    /** One source: icon chip + name(+Primary) + % of total + bar + amount. Tap = menu or add. */
    private fun sourceRow(name: String, amount: Long, total: Long, source: IncomeSource?, cur: String): LinearLayout {
        // A whole-number share that is cut down, not rounded: 250 of 1000 gives 25, and 1 of 3
        // gives 33. A total of zero or less gives 0.
        val share = if (total > 0) (amount.toDouble() / total * 100).toInt() else 0
        // Untracked groups have no saved colour, so their chip and bar use the grey sub colour.
        val swatchColor = source?.let { swatch(it.colorIndex) } ?: R.color.st_sub
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            // Tap: saved source → its menu; unsaved category → new source pre-filled with this name.
            // Tapping an untracked category starts a new source with its name, so saving links
            // that income to the source by name.
            setOnClickListener(if (source != null) IncomeCashflowSourceRowClickListener(source, this@IncomeCashflowActivity, cur)
                else View.OnClickListener { editSource(null, prefillName = name) })
            addView(LinearLayout(this@IncomeCashflowActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // typeIcon(null) falls to the generic icon, so untracked rows look like type
                // OTHER.
                addView(moduleIconChip(typeIcon(source?.type), swatchColor, 40),
                    LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        addView(TextView(context).apply { text = name; textSize = 14.5f; maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END; setTypeface(typeface, Typeface.BOLD)
                            setTextColor(colorInt(R.color.st_text)) })
                        if (source?.primary == true) addView(modulePill(getString(R.string.ex_cf_primary), R.color.st_accent),
                            LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
                    }, LinearLayout.LayoutParams(-1, -2))
                    addView(TextView(context).apply {
                        // The checks run in order. With no income at all, even saved sources say
                        // "no income yet". Otherwise untracked groups get their label, and saved
                        // sources get their share.
                        text = when {
                            total <= 0 -> getString(R.string.ex_cf_no_income_yet)
                            source == null -> getString(R.string.ex_cf_untracked)
                            else -> getString(R.string.ex_cf_of_total, share)
                        }
                        textSize = 11.5f; maxLines = 1; setTextColor(colorInt(R.color.st_sub))
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.END
                    addView(TextView(context).apply { text = Money.formatShort(amount, cur); textSize = 14.5f
                        maxLines = 1; gravity = Gravity.END; setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
                        setTextColor(colorInt(R.color.st_good)) })
                    addView(TextView(context).apply { text = "$share%"; textSize = 11f; gravity = Gravity.END
                        setTextColor(colorInt(R.color.st_sub)) },
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(1) })
                }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
            }, LinearLayout.LayoutParams(-1, -2))
            addView(LinearProgressView(context).apply {
                // The bar takes the same ratio as a fraction, so 250 of 1000 fills a quarter.
                progress = if (total > 0) amount.toFloat() / total else 0f
                fillColor = colorInt(swatchColor); barHeightDp = 6
            }, LinearLayout.LayoutParams(-1, dp(6)).apply { topMargin = dp(10) })
        }
    }

    /** Edit / delete menu for a saved source. */
    private fun sourceMenu(source: IncomeSource) {
        // A sheet titled with the source name. The fill action draws its rows.
        moduleSheet(source.name, fill = IncomeCashflowMenuSheetAction(this, source)).show()
    }

    // ---------- add / edit source sheet ----------

    private val palette = listOf(R.color.st_src_1, R.color.st_src_2, R.color.st_src_3,
        R.color.st_src_4, R.color.st_src_5, R.color.st_src_6)
    /**
     * Out-of-range stored indexes are clamped: 9 maps to the last colour and -1 to the first.
     */
    private fun swatch(i: Int): Int = palette[i.coerceIn(0, palette.lastIndex)]
    /**
     * Both null and OTHER fall to the else branch and share the generic icon.
     */
    private fun typeIcon(t: SourceType?) = when (t) {
        SourceType.SALARY -> R.drawable.ic_acc_bank; SourceType.FREELANCE -> R.drawable.ic_tool_cashflow
        SourceType.BUSINESS -> R.drawable.ic_cat_shopping; SourceType.INVESTMENT -> R.drawable.ic_tool_goals
        SourceType.RENTAL -> R.drawable.ic_cat_rent; else -> R.drawable.ic_cat_other }
    /**
     * The when is an argument expression, so it must cover every SourceType. A new constant will
     * not compile until it gets a label here.
     */
    private fun typeLabel(t: SourceType) = getString(when (t) {
        SourceType.SALARY -> R.string.ex_src_salary; SourceType.FREELANCE -> R.string.ex_src_freelance
        SourceType.BUSINESS -> R.string.ex_src_business; SourceType.INVESTMENT -> R.string.ex_src_investment
        SourceType.RENTAL -> R.string.ex_src_rental; SourceType.OTHER -> R.string.ex_src_other })

    /** Create or edit a source. [existing] null = new. Duplicate names are blocked. */
    private fun editSource(existing: IncomeSource?, prefillName: String = "") {
        // New sources start as SALARY, with the first colour, and not primary. The sheet changes
        // these shared holders directly. A new source is a draft with a fresh id; saving adds it
        // because the store does not hold that id yet.
        val source = existing ?: IncomeSource(ExpenseStore.newId(), prefillName, SourceType.SALARY, "", 0, false)
        // Ref holders let the sheet actions, the nested type sheet and the save step read and
        // change the same values. The source itself stays unchanged until save builds a new one.
        val type = Ref.ObjectRef<SourceType>().apply { element = source.type }
        val colorIndex = Ref.IntRef().apply { element = source.colorIndex }
        val primary = Ref.BooleanRef().apply { element = source.primary }
        // CAP_WORDS capitalises each word of the name, and the description capitalises sentences.
        val nameField = sheetField(getString(R.string.ex_cf_source_name_hint), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS, source.name)
        val descField = sheetField(getString(R.string.ex_cf_source_desc_hint), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, source.description)
        moduleSheet(if (existing == null) getString(R.string.ex_cf_new_source) else getString(R.string.ex_cf_edit_source), true,
            IncomeCashflowEditorSheetAction(this, nameField, descField, type, colorIndex, primary, source)).show()
    }

    /**
     * Fills the add / edit sheet. The redraw functions sit in holders so that the rows they draw
     * can call them again.
     */
    fun fillEditorSheet(nameField: SheetField, descField: SheetField, type: Ref.ObjectRef<*>, colorIndex: Ref.IntRef,
                            primary: Ref.BooleanRef, source: IncomeSource, sheet: LinearLayout, dlg: BottomSheetDialog) {
        // These three containers start empty. The redraw action fills them and refills them
        // whenever the type or colour changes.
        val preview = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        val typeChoice = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val swatchGrid = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Redraws the preview chip, the type row and the colour swatches; the holder lets the
        // rows it draws call it again.
        val refresh = Ref.ObjectRef<Any?>()
        // The holder is filled before the first invoke, so click handlers created during the
        // redraw already point at the redraw itself.
        refresh.element = IncomeCashflowEditorRedrawAction(preview, this, type, colorIndex, typeChoice, swatchGrid, refresh)
        (refresh.element as IncomeCashflowEditorRedrawAction).invoke()
        sheet.addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        sheet.addView(sheetLabelled(getString(R.string.ex_cf_source_name), nameField.row),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        sheet.addView(sheetLabelled(getString(R.string.ex_cf_source_type), typeChoice),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        sheet.addView(sheetLabelled(getString(R.string.ex_cf_source_desc), descField.row),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        sheet.addView(sheetLabel(getString(R.string.ex_cf_source_colour)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16); bottomMargin = dp(8) })
        sheet.addView(swatchGrid, LinearLayout.LayoutParams(-1, -2))

        // The primary toggle uses the same self-referencing holder pattern, with its own redraw
        // that rebuilds only this row.
        val primaryRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val drawPrimary = Ref.ObjectRef<Any?>()
        drawPrimary.element = IncomeCashflowDrawPrimaryAction(primaryRow, this, primary, drawPrimary)
        (drawPrimary.element as IncomeCashflowDrawPrimaryAction).invoke()
        sheet.addView(primaryRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        // The save action captures the holders and fields themselves, so on tap it reads the
        // latest choices and not those at sheet creation.
        val save = IncomeCashflowSaveSourceAction(nameField, this, source, type, descField, colorIndex, primary, dlg)
        sheet.addView(sheetAction(getString(R.string.ex_cf_save_source), true) { save.invoke() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
    }

    /** Saves the sheet's source: blocked without a name or under another source's name. */
    fun saveSource(nameField: SheetField, source: IncomeSource, type: Ref.ObjectRef<*>, descField: SheetField,
                            colorIndex: Ref.IntRef, primary: Ref.BooleanRef, dlg: BottomSheetDialog) {
        // An empty name returns early with a toast. The sheet stays open, so the input is kept.
        val n = nameField.text()
        if (n.isEmpty()) { toast(getString(R.string.ex_cf_source_need_name)); return }
        // The source's own id is excluded from the duplicate check, so saving an edit under its
        // unchanged name is allowed.
        if (ExpenseStore.incomeSourceExists(this, n, source.id)) {
            toast(getString(R.string.ex_cf_source_exists, n)); return
        }
        // Keeping the id makes an edit an update of the same source rather than a new one.
        val entity = IncomeSource(source.id, n, type.element as SourceType, descField.text(), colorIndex.element, primary.element)
        // A new or an edited source is told apart by whether the store already holds this id. A
        // draft from editSource(null) has a fresh id, so it is added. A source opened from the
        // menu is updated.
        if (ExpenseStore.incomeSources(this).none { it.id == source.id }) ExpenseStore.addIncomeSource(this, entity)
        else ExpenseStore.updateIncomeSource(this, entity)
        // The sheet is dismissed before render rebuilds the tab, so the saved row appears right
        // away.
        dlg.dismiss(); render()
    }

    /** Opens the nested type sheet; the editor stays open beneath it. */
    fun openTypeSheet(type: Ref.ObjectRef<*>, refresh: Ref.ObjectRef<*>) {
        // The editor is not dismissed, so picking a type returns to it.
        moduleSheet(getString(R.string.ex_cf_source_type), fill = IncomeCashflowTypeSheetAction(this, type, refresh)).show()
    }

    /** Lists every source type, the current one ticked. */
    fun fillTypeSheet(type: Ref.ObjectRef<*>, refresh: Ref.ObjectRef<*>, sheet: LinearLayout, dlg: BottomSheetDialog) {
        // One row per SourceType in declaration order. The row equal to the holder's value is
        // drawn as selected.
        SourceType.entries.forEach { st ->
            sheet.addView(sheetChoiceRow(typeLabel(st), st == type.element, IncomeCashflowTypePickAction(type, st, dlg, refresh)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }

    /**
     * Two menu rows, edit and delete, each given the menu dialog so it can close it first.
     */
    fun fillSourceMenu(source: IncomeSource, sheet: LinearLayout, dlg: BottomSheetDialog) {
        sheet.addView(sheetMenuRow(R.drawable.ic_note, getString(R.string.ex_cf_edit_source),
            onClick = IncomeCashflowMenuEditAction(dlg, this, source)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        sheet.addView(sheetMenuRow(R.drawable.ic_trash, getString(R.string.ex_goals_delete), true,
            IncomeCashflowMenuDeleteAction(dlg, this, source)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }

    /**
     * The menu closes before the editor sheet opens for the same source.
     */
    fun menuEditSource(dlg: BottomSheetDialog, source: IncomeSource) { dlg.dismiss(); editSource(source) }

    fun menuDeleteSource(dlg: BottomSheetDialog, source: IncomeSource) {
        // The menu closes first. The delete itself waits for the confirmation dialog's positive
        // button; cancel just closes the dialog.
        dlg.dismiss()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ex_cf_source_delete_title, source.name))
            .setMessage(getString(R.string.ex_cf_source_delete_msg))
            .setPositiveButton(getString(R.string.ex_goals_delete), IncomeCashflowConfirmDeleteListener(this, source))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun deleteSourceConfirmed(source: IncomeSource, dialog: DialogInterface?, which: Int) {
        // Removes the source by id and rebuilds.
        ExpenseStore.deleteIncomeSource(this, source.id); render()
    }

    /** Tapping the already-selected tab does not trigger a rebuild. */
    fun selectTab(index: Int) { if (index != tab) { tab = index; render() } }
    fun emptyStateAddIncome(view: View?) = addIncome()
    fun cashflowAddIncome(view: View?) = addIncome()
    /**
     * Unlike selectTab, tapping the current range still rebuilds the screen.
     */
    fun selectRange(r: Range, view: View?) { range = r; render() }
    fun viewAllIncome(view: View?) =
        startActivity(Intent(this, TransactionsActivity::class.java))
    /**
     * Starts a blank draft with no prefilled name.
     */
    fun addSourceClick(view: View?) = editSource(null)
    /** A saved source's row opens its menu; the menu needs only the source, not the row's currency. */
    fun sourceRowClick(source: IncomeSource, currency: String, view: View?) = sourceMenu(source)

    /**
     * These functions take the activity as a parameter. Inside with(activity), being in the
     * companion gives them access to the activity's private helpers such as palette, swatch and
     * typeIcon.
     */
    companion object {
        /** Redraws the editor's preview chip, type row and colour swatches from the shared holders. */
        @JvmStatic
        fun redrawEditor(preview: LinearLayout, activity: IncomeCashflowActivity, type: Ref.ObjectRef<*>,
                                colorIndex: Ref.IntRef, typeChoice: LinearLayout, swatchGrid: LinearLayout,
                                refresh: Ref.ObjectRef<*>) = with(activity) {
            // The holder only ever holds a SourceType, since it starts from source.type and
            // pickType is the only thing that writes it.
            val current = type.element as SourceType
            preview.removeAllViews()
            // The preview chip shows both the current type's icon and the current colour at 64dp.
            preview.addView(moduleIconChip(typeIcon(current), swatch(colorIndex.element), 64),
                LinearLayout.LayoutParams(dp(64), dp(64)))
            typeChoice.removeAllViews()
            // The type field is a single ticked row showing the current type. Tapping it opens the
            // nested type sheet with the same holders.
            typeChoice.addView(sheetChoiceRow(typeLabel(current), true, IncomeCashflowOpenTypeSheetAction(this, type, refresh)),
                LinearLayout.LayoutParams(-1, -2))
            swatchGrid.removeAllViews()
            // One 40dp circle per palette colour. The index equal to the holder's raw value shows
            // a tick.
            palette.forEachIndexed { i, c ->
                val sel = i == colorIndex.element
                swatchGrid.addView(TextView(this).apply {
                    text = if (sel) "✓" else ""; gravity = Gravity.CENTER; textSize = 15f
                    setTextColor(colorInt(R.color.st_white)); isClickable = true
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(colorInt(c)) }
                    setOnClickListener(IncomeCashflowSwatchClickListener(colorIndex, i, refresh))
                }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(10) })
            }
        }

        /** Picks swatch [newIndex] and redraws. */
        @JvmStatic
        fun pickSwatch(colorIndex: Ref.IntRef, newIndex: Int, refresh: Ref.ObjectRef<*>, view: View?) {
            // The index is updated before the redraw, so the tick and the preview show the new
            // colour.
            colorIndex.element = newIndex; (refresh.element as IncomeCashflowEditorRedrawAction).invoke()
        }

        /** Only the nested type sheet is dismissed; the editor stays open and shows the new type. */
        @JvmStatic
        fun pickType(type: Ref.ObjectRef<*>, newType: SourceType, dlg: BottomSheetDialog, refresh: Ref.ObjectRef<*>) {
            // The cast is unchecked because the holder arrives typed as a star projection.
            @Suppress("UNCHECKED_CAST")
            (type as Ref.ObjectRef<SourceType>).element = newType
            // Only the type sheet closes. The editor beneath redraws, showing the new type's icon
            // and label.
            dlg.dismiss(); (refresh.element as IncomeCashflowEditorRedrawAction).invoke()
        }

        /** Draws the primary toggle row. */
        @JvmStatic
        fun drawPrimaryRow(row: LinearLayout, activity: IncomeCashflowActivity, primary: Ref.BooleanRef,
                                drawPrimary: Ref.ObjectRef<*>) = with(activity) {
            // The row is rebuilt from the current value on each toggle.
            row.removeAllViews()
            row.addView(sheetChoiceRow(getString(R.string.ex_cf_source_primary), primary.element,
                IncomeCashflowPrimaryToggleAction(primary, drawPrimary)), LinearLayout.LayoutParams(-1, -2))
        }

        @JvmStatic
        fun togglePrimary(primary: Ref.BooleanRef, drawPrimary: Ref.ObjectRef<*>) {
            // Flips the flag, then redraws so the row's tick matches.
            primary.element = !primary.element; (drawPrimary.element as IncomeCashflowDrawPrimaryAction).invoke()
        }
    }

    // ---------- shared bits ----------

    private fun insightCard(emoji: String, title: String, body: String, toneRes: Int) {
        // A rounded card with the emoji in a circle of the tone colour, via tint14, beside a bold
        // title and the body text. Each call appends to content.
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(colorInt(R.color.st_field)) }
            addView(TextView(this@IncomeCashflowActivity).apply { text = emoji; textSize = 19f; gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(tint14(colorInt(toneRes))) } },
                LinearLayout.LayoutParams(dp(38), dp(38)).apply { marginEnd = dp(12) })
            addView(LinearLayout(this@IncomeCashflowActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@IncomeCashflowActivity).apply { text = title; textSize = 13.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_text)) })
                addView(TextView(this@IncomeCashflowActivity).apply { text = body; textSize = 11.5f; setLineSpacing(0f, 1.15f); setTextColor(colorInt(R.color.st_sub)) },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(1) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
    }
}
