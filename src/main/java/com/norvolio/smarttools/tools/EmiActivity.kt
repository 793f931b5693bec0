/*
 * Works out a monthly loan instalment from a loan amount, an interest rate and a tenure. The
 * result appears in a hero line and in a card with principal, interest, total payable and a split
 * bar. buildContent creates the inputs and output views, then wires every input so that any edit
 * calls render without logging. render validates the inputs, converts the tenure to whole months,
 * gets the figures from Calculators.amortize and fills the views. commitHistory runs the same path
 * with logging on, so history is written only then.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

/** EMI calculator: monthly EMI hero with a principal-vs-interest bar. */
class EmiActivity : BaseToolActivity() {

    override val calcId = Calculators.CalcId.EMI
    private lateinit var principal: NumField
    private lateinit var rate: NumField
    private lateinit var tenure: NumField
    private lateinit var tenureMode: Segmented
    private lateinit var hero: Hero
    private lateinit var card: Card

    override fun buildContent() {
        principal = addField(getString(R.string.calc_c_loan_amount), "0", icon = R.drawable.ic_tool_emi)
        rate = addField(getString(R.string.calc_c_interest_rate), "0", suffix = getString(R.string.calc_unit_pa))
        tenure = addField(getString(R.string.calc_emi_tenure), "0")
        sectionLabel(getString(R.string.calc_emi_tenure_unit))
        tenureMode = addSegmented(listOf(getString(R.string.calc_emi_months), getString(R.string.calc_emi_years)), top = 0)

        hero = addHero()
        card = addCard()

        principal.onChange { render(log = false) }
        rate.onChange { render(log = false) }
        tenure.onChange { render(log = false) }
        tenureMode.onChange { render(log = false) }
    }

    override fun commitHistory() {
        render(log = true)
    }

    private fun render(log: Boolean): Boolean {
        val p = principal.value()
        val r = rate.value()
        val t = tenure.value()
        principal.setError(if (p == null || p <= 0) getString(R.string.err_positive) else null)
        // A zero rate is accepted, unlike principal and tenure, which must be above zero.
        rate.setError(if (r == null || r < 0) getString(R.string.err_positive) else null)
        tenure.setError(if (t == null || t <= 0) getString(R.string.err_positive) else null)
        // When any input is missing or out of range, the old result is hidden and the card is
        // emptied, so no stale figures stay on screen.
        if (p == null || p <= 0 || r == null || r < 0 || t == null || t <= 0) {
            hero.hide(); card.clear(); return false
        }
        // Index 1 means years, so 2.5 years becomes 30 months. The conversion truncates, so 0.5
        // entered as months becomes 0.
        val months = (if (tenureMode.selected == 1) t * 12 else t).toInt()
        // This catches tenures that pass the check above but truncate to zero months, such as 0.5
        // months.
        if (months <= 0) {
            tenure.setError(getString(R.string.err_positive)); hero.hide(); card.clear(); return false
        }
        val result = Calculators.amortize(p, r, months)
        val ctx = this

        hero.set(getString(R.string.calc_emi_monthly), Fmt.money(ctx, result.monthly),
            sub = getString(R.string.calc_emi_for_months, months))

        // Each render rebuilds the card from empty before adding rows, so repeated edits replace
        // the figures rather than add to them.
        card.clear()
        card.row(getString(R.string.calc_c_principal), Fmt.money(ctx, result.principal))
        card.row(getString(R.string.calc_c_total_interest), Fmt.money(ctx, result.totalInterest), Emphasis.WARN)
        card.row(getString(R.string.calc_emi_total_payable), Fmt.money(ctx, result.totalPayable))
        card.custom(buildSplitBar(listOf(
            SplitPart(getString(R.string.calc_c_principal), result.principal, colorInt(R.color.st_accent)),
            SplitPart(getString(R.string.calc_c_interest), result.totalInterest, colorInt(R.color.st_warn)),
        )))

        if (log) {
            // The entry records the inputs with the tenure in months, for example "amount · rate ·
            // 120mo", and the monthly instalment as the result.
            logHistoryOnce("${Fmt.money(ctx, p)} · ${Fmt.pct(r)} · ${months}mo", Fmt.money(ctx, result.monthly))
            logCalculated()
        }
        return true
    }
}
