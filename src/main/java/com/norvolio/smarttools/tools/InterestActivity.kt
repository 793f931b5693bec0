/*
 * An Android screen that works out interest on a principal between two dates. buildContent adds
 * the inputs (principal, basis chips, rate, start and end rows, simple/compound chips), then the
 * hero and card outputs, and registers listeners that all call render. render reads the shared
 * fields start, end, byRupee and compound with the two numeric inputs, validates them, and passes
 * a monthly rate to Calculators.interestRupee. It then fills the hero and card from the result.
 * Only date picks call render with logging on.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Simple & compound interest over a date range. Entry mode: per ₹/month OR per %.
 * Built on the BaseToolActivity DSL. Math lives in Calculators.interestRupee.
 */
class InterestActivity : BaseToolActivity() {

    override val calcId = Calculators.CalcId.INTEREST

    private val fmt = DateTimeFormatter.ofPattern("d MMM yyyy")

    /**
     * The start and end defaults give a one-year range from today before the user picks anything.
     */
    private var start: LocalDate = LocalDate.now()
    private var end: LocalDate = LocalDate.now().plusYears(1)

    private lateinit var principal: NumField
    private lateinit var rate: NumField
    private lateinit var startRow: SelectRow
    private lateinit var endRow: SelectRow
    private lateinit var hero: Hero
    private lateinit var card: Card

    private var byRupee = true   // default: per ₹/month (rupees)
    private var compound = false // default: simple

    /** Calendar picker. */
    private fun pickDate(initial: LocalDate, onPick: (LocalDate) -> Unit) {
        // DatePickerDialog months are zero-based, so March goes in as monthValue 3 − 1 = 2 and
        // comes back as m = 2, rebuilt as 2 + 1 = 3.
        DatePickerDialog(
            this,
            { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth,
        ).show()
    }

    override fun buildContent() {
        principal = addField(getString(R.string.calc_c_principal), getString(R.string.calc_int_principal_hint), decimals = 0)

        val basis = addChipRow(listOf(getString(R.string.calc_int_basis_rupee), getString(R.string.calc_int_basis_pct)))
        rate = addField(getString(R.string.calc_int_rate), getString(R.string.calc_int_rate_hint))
        // Chip index 0 is the rupee basis. The unit label is updated before render so the label
        // and the rate conversion switch together.
        basis.onChange { i -> byRupee = (i == 0); rate.setUnit(unitLabel()); render(false) }
        // Sets the label for the starting byRupee = true state without waiting for a chip change.
        rate.setUnit(unitLabel())

        startRow = addSelectRow(getString(R.string.calc_int_start), start.format(fmt))
        endRow = addSelectRow(getString(R.string.calc_int_end), end.format(fmt))
        // Only the two date pickers pass log = true, so history is written only after a date is
        // chosen.
        startRow.onClick { pickDate(start) { d -> start = d; startRow.setValue(d.format(fmt)); render(true) } }
        endRow.onClick { pickDate(end) { d -> end = d; endRow.setValue(d.format(fmt)); render(true) } }

        addChipRow(listOf(getString(R.string.calc_int_simple), getString(R.string.calc_int_compound))).onChange { i ->
            compound = (i == 1); render(false)
        }

        principal.onChange { render(false) }
        rate.onChange { render(false) }
        // render reads these lateinit fields. A listener firing before this assignment would throw
        // UninitializedPropertyAccessException.
        hero = addHero(); card = addCard()

        // note under card
        val note = TextView(this).apply {
            text = getString(R.string.calc_int_note)
            setTextColor(colorInt(R.color.st_sub)); textSize = 11.5f; setLineSpacing(0f, 1.1f)
        }
        content.addView(
            note,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(12) }
        )
    }

    private fun unitLabel() = getString(if (byRupee) R.string.calc_int_unit_rupee else R.string.calc_int_unit_pct)

    /** @return true if it produced a valid result. */
    private fun render(log: Boolean): Boolean {
        val p = principal.value(); val r = rate.value()
        // A missing or non-positive principal, or a negative rate, clears the output. A zero rate
        // still renders.
        if (p == null || r == null || p <= 0.0 || r < 0.0) { hero.hide(); card.clear(); return false }
        // Equal start and end dates pass. A reversed range replaces the end row's date text with a
        // warning until the range is valid again.
        if (end.isBefore(start)) {
            endRow.setValue(getString(R.string.calc_int_end_before_start))
            hero.hide(); card.clear(); return false
        }
        // Puts the date text back after an earlier reversed range left the warning in this row.
        endRow.setValue(end.format(fmt))
        // rupee basis passes through as entered; % basis is divided by 12
        val ratePct = if (byRupee) r else r / 12.0
        val res = Calculators.interestRupee(p, ratePct, start, end, compound)

        hero.set(getString(R.string.calc_int_total_amount), Fmt.money(this, res.totalAmount),
            sub = getString(R.string.calc_int_on_principal, Fmt.money(this, p)))
        card.clear()
        // Term shows the calculator's years, months and days split, and totalDays gives the same
        // span as a single count.
        card.row(getString(R.string.calc_int_term), getString(R.string.calc_int_term_value, res.years, res.months, res.days))
        card.row(getString(R.string.calc_int_total_days), Fmt.int(res.totalDays))
        card.row(getString(R.string.calc_int_rate_shown),
            getString(R.string.calc_int_rate_value, trim(res.monthlyRatePct), trim(res.annualRatePct)))
        card.row(getString(R.string.calc_int_per_month), Fmt.money(this, res.interestPerMonth))
        card.row(getString(R.string.calc_int_per_day), Fmt.money(this, res.interestPerDay))
        card.row(getString(R.string.calc_c_principal), Fmt.money(this, p))
        card.row(getString(R.string.calc_c_total_interest), Fmt.money(this, res.totalInterest), Emphasis.WARN)
        card.row(getString(R.string.calc_int_total_amount), Fmt.money(this, res.totalAmount), Emphasis.ACCENT)
        if (log) {
            // The history label holds the principal, the trimmed monthly rate and the years and
            // months. The stored value is the total amount.
            logHistoryOnce(
                "${Fmt.money(this, p)} · ${trim(res.monthlyRatePct)} · ${res.years}y ${res.months}m",
                Fmt.money(this, res.totalAmount)
            )
            logCalculated()
        }
        return true
    }

    /**
     * Whole values print without decimals, for example 2.0 becomes "2". Other values are rounded
     * to two places, then trailing zeros and a bare point are stripped, so 1.5 becomes "1.50" and
     * then "1.5".
     */
    private fun trim(v: Double): String {
        val l = v.toLong()
        return if (v == l.toDouble()) l.toString() else "%.2f".format(v).trimEnd('0').trimEnd('.')
    }
}
