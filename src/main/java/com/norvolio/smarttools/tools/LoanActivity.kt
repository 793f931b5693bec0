/*
 * Loan calculator screen: three numeric inputs drive one render pass that checks them, calls
 * Calculators.loan and fills a hero with the monthly payment plus a card with totals, payoff month
 * and a principal/interest split bar. Every field edit calls render(false), which only redraws.
 * commitHistory calls render(true), the only path that also logs history.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import java.time.LocalDate

class LoanActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.LOAN

    private lateinit var amount: NumField
    private lateinit var rate: NumField
    private lateinit var years: NumField
    private lateinit var hero: Hero
    private lateinit var card: Card

    /**
     * The three fields, hero and card must all be assigned here before any onChange listener can
     * run, because render reads all five lateinit properties.
     */
    override fun buildContent() {
        amount = addField(getString(R.string.calc_c_loan_amount), "0", icon = R.drawable.ic_tool_loan)
        rate = addField(getString(R.string.calc_c_interest_rate), "0", getString(R.string.calc_unit_pa))
        years = addField(getString(R.string.calc_loan_term), "0", getString(R.string.calc_unit_years))
        hero = addHero()
        card = addCard()
        amount.onChange { render(false) }
        rate.onChange { render(false) }
        years.onChange { render(false) }
    }

    override fun commitHistory() { render(true) }

    private fun render(log: Boolean): Boolean {
        val p = amount.value(); val r = rate.value(); val y = years.value()
        amount.setError(if (p == null || p <= 0) getString(R.string.err_positive) else null)
        rate.setError(if (r == null || r < 0) getString(R.string.err_positive) else null)
        years.setError(if (y == null || y <= 0) getString(R.string.err_positive) else null)
        // Rate may be zero, but amount and term must be positive. On any bad value the hero is
        // hidden and the card cleared so old results are not left on screen, and nothing is
        // logged.
        if (p == null || p <= 0 || r == null || r < 0 || y == null || y <= 0) { hero.hide(); card.clear(); return false }

        // The term is cut to whole years: 2.7 becomes 2, and 0.5 passes the check above but is
        // raised to 1.
        val termYears = y.toInt().coerceAtLeast(1)
        val res = Calculators.loan(p, r, termYears)
        // Payoff is counted from today's date, so a 5-year term adds 60 months.
        val payoff = LocalDate.now().plusMonths((termYears * 12).toLong())
        hero.set(
            getString(R.string.calc_loan_monthly), Fmt.money(this, res.monthly), null,
            getString(R.string.calc_loan_year_term, termYears)
        )
        card.clear()
        card.row(getString(R.string.calc_c_loan_amount), Fmt.money(this, res.principal))
        card.row(getString(R.string.calc_c_total_interest), Fmt.money(this, res.totalInterest), Emphasis.WARN)
        card.row(getString(R.string.calc_loan_total_paid), Fmt.money(this, res.totalPayable))
        // The month comes from the English enum name with its first letter capitalised, e.g. MARCH
        // becomes "March", followed by the year.
        card.row(
            getString(R.string.calc_loan_payoff),
            payoff.month.name.lowercase().replaceFirstChar { it.uppercase() } + " " + payoff.year
        )
        card.custom(
            buildSplitBar(
                listOf(
                    SplitPart(getString(R.string.calc_c_principal), res.principal, colorInt(R.color.st_accent)),
                    SplitPart(getString(R.string.calc_c_interest), res.totalInterest, colorInt(R.color.st_warn))
                )
            )
        )
        if (log) {
            // The history entry pairs the inputs, ending in the whole-year term such as "5y", with
            // the monthly payment as its result.
            logHistoryOnce(
                "${Fmt.money(this, p)} · ${Fmt.pct(r)} · ${termYears}y",
                Fmt.money(this, res.monthly)
            )
            logCalculated()
        }
        return true
    }
}
