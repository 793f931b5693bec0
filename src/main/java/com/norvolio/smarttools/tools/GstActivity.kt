/*
 * Builds a GST calculator screen with an add-or-remove mode toggle, an amount field, preset rate
 * chips plus a custom rate field, and a headline plus a breakdown card for the results. Every
 * input change calls render(false), which recomputes through Calculators.gstAdd or gstRemove and
 * redraws the outputs. commitHistory calls render(true), which does the same and also logs the
 * result.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

class GstActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.GST

    private lateinit var amount: NumField
    private lateinit var mode: Segmented
    private lateinit var rateChips: ChipRow
    private lateinit var customRate: NumField
    private lateinit var hero: Hero
    private lateinit var card: Card

    /**
     * Entries line up with the first four chip labels, so chip indexes 0 to 3 index straight into
     * this list.
     */
    private val presets = listOf(5.0, 12.0, 18.0, 28.0)

    override fun buildContent() {
        sectionLabel(getString(R.string.calc_c_mode))
        mode = addSegmented(listOf(getString(R.string.calc_gst_add), getString(R.string.calc_gst_remove)), selected = 0)
        amount = addField(getString(R.string.calc_c_amount), "0", icon = R.drawable.ic_tool_gst)
        sectionLabel(getString(R.string.calc_gst_rate))
        rateChips = addChipRow(listOf("5%", "12%", "18%", "28%", getString(R.string.calc_gst_custom)), 2, 0)
        customRate = addField(getString(R.string.calc_gst_custom_rate), "0", suffix = "%")
        hero = addHero()
        card = addCard()

        mode.onChange { render(false) }
        amount.onChange { render(false) }
        rateChips.onChange { render(false) }
        // Typing a custom rate switches to the "Custom" chip (index 4), whose change re-renders.
        customRate.onChange {
            if (customRate.text().isNotEmpty()) {
                if (rateChips.selected != 4) rateChips.select(4) else render(false)
            } else render(false)
        }
    }

    // Index 4 is the "Custom" chip; the others map onto presets.
    private fun rate(): Double = if (rateChips.selected == 4) customRate.value() ?: 0.0 else presets[rateChips.selected]

    /**
     * Returns true only when a result was drawn; a missing or non-positive amount flags the field,
     * and a non-positive rate hides the outputs without any field error.
     */
    private fun render(commit: Boolean): Boolean {
        val amt = amount.value() ?: 0.0
        val r = rate()
        amount.setError(if (amt > 0) null else getString(R.string.err_positive))
        if (amt <= 0 || r <= 0) { hero.hide(); card.clear(); return false }

        val res = if (mode.selected == 0) Calculators.gstAdd(amt, r) else Calculators.gstRemove(amt, r)
        val heroLabel = getString(if (mode.selected == 0) R.string.calc_gst_total_incl else R.string.calc_gst_base_excl)
        // In mode 0 the headline shows the tax-inclusive grand total, and in mode 1 it shows the
        // extracted base.
        val heroValue = if (mode.selected == 0) res.grandTotal else res.base
        hero.set(heroLabel, Fmt.money(this, heroValue), sub = getString(R.string.calc_gst_at, Fmt.pct(r)))
        card.clear()
        card.row(getString(R.string.calc_gst_base_amount), Fmt.money(this, res.base))
        // CGST and SGST each carry half the rate in their labels, so 18% shows as 9% each.
        card.row(getString(R.string.calc_gst_cgst, Fmt.pct(r / 2.0)), Fmt.money(this, res.cgst))
        card.row(getString(R.string.calc_gst_sgst, Fmt.pct(r / 2.0)), Fmt.money(this, res.sgst))
        card.row(getString(R.string.calc_gst_total), Fmt.money(this, res.totalGst), Emphasis.ACCENT)
        card.row(getString(R.string.calc_gst_grand_total), Fmt.money(this, res.grandTotal))

        // History is written only on commit, so typing alone never creates entries.
        if (commit) {
            logHistoryOnce("${Fmt.money(this, amt)} · ${Fmt.pct(r)}", Fmt.money(this, heroValue))
            logCalculated()
        }
        return true
    }

    override fun commitHistory() { render(true) }
}
