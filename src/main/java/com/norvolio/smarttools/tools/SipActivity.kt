/*
 * Turns three numeric inputs (a monthly amount, a return rate and a number of years) into a
 * projected maturity value, invested total, returns and a year-by-year area chart. buildContent
 * creates the fields, hero and card, and wires each field to render so that every edit redraws the
 * result without logging. render validates the inputs, computes through Calculators.sip, then
 * rebuilds the card from scratch. Only commitHistory calls render with logging on, which writes a
 * history entry and a calculated event.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.AreaChartView

class SipActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.SIP
    /**
     * These are assigned only in buildContent, so render must not run before it.
     */
    private lateinit var monthly: NumField; private lateinit var ret: NumField; private lateinit var years: NumField
    private lateinit var hero: Hero; private lateinit var card: Card

    override fun buildContent() {
        monthly = addField(getString(R.string.calc_sip_monthly_inv), "0", icon = R.drawable.ic_tool_sip, decimals = 0)
        ret = addField(getString(R.string.calc_sip_expected_return), "0", getString(R.string.calc_unit_pa))
        years = addField(getString(R.string.calc_sip_duration), "0", getString(R.string.calc_unit_years))
        hero = addHero(); card = addCard()
        monthly.onChange { render(false) }
        ret.onChange { render(false) }
        years.onChange { render(false) }
    }

    private fun render(log: Boolean): Boolean {
        val p = monthly.value(); val r = ret.value(); val y = years.value()
        // The return may be zero, while the amount and the years must be strictly positive.
        monthly.setError(if (p == null || p <= 0.0) getString(R.string.err_positive) else null)
        ret.setError(if (r == null || r < 0.0) getString(R.string.err_positive) else null)
        years.setError(if (y == null || y <= 0.0) getString(R.string.err_positive) else null)
        // The conditions are repeated in one check so that p, r and y are smart-cast to non-null
        // below; any invalid field hides the hero and empties the card.
        if (p == null || p <= 0 || r == null || r < 0 || y == null || y <= 0) {
            hero.hide(); card.clear(); return false
        }
        // Fractional years are truncated: 2.7 gives 2, and 0.5 passes validation but truncates to
        // 0, which the coercion raises to 1.
        val yrs = y.toInt().coerceAtLeast(1)
        val res = Calculators.sip(p, r, yrs)
        hero.set(getString(R.string.calc_sip_maturity), Fmt.money(this, res.maturity),
            sub = getString(R.string.calc_sip_over_years, yrs))
        card.clear()
        card.row(getString(R.string.calc_sip_invested), Fmt.money(this, res.invested))
        card.row(getString(R.string.calc_sip_est_returns), Fmt.money(this, res.returns), Emphasis.GOOD)
        card.row(getString(R.string.calc_sip_total_value), Fmt.money(this, res.maturity), Emphasis.ACCENT)

        // Year-by-year invested amount and maturity value for the chart
        val labels = ArrayList<Double>(); val values = ArrayList<Double>()
        // The inclusive range gives yrs + 1 points; with p = 1000 and yrs = 3 the invested series
        // is 0, 12000, 24000, 36000, and the first maturity point is fixed at 0.
        for (i in 0..yrs) {
            labels.add((p * 12 * i).toDouble())
            values.add(if (i == 0) 0.0 else Calculators.sip(p, r, i).maturity)
        }
        card.custom(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(AreaChartView(this@SipActivity).apply {
                setSeries(labels, values, colorInt(R.color.st_sub), colorInt(R.color.st_accent))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)))
            // The legend colors match the two series colors passed to setSeries above.
            addView(buildLegend(listOf(
                SplitPart(getString(R.string.calc_sip_invested), 0.0, colorInt(R.color.st_sub)),
                SplitPart(getString(R.string.calc_c_value), 0.0, colorInt(R.color.st_accent))
            )), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10) })
        })
        if (log) {
            logHistoryOnce("${Fmt.money(this, p)}/mo · ${Fmt.pct(r)} · ${yrs}y", Fmt.money(this, res.maturity))
            logCalculated()
        }
        // Returns false on invalid input; commitHistory ignores the result.
        return true
    }
    override fun commitHistory() { render(true) }
}
