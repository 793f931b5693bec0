/*
 * Computes a tip and a per-person split from a bill amount, a tip rate and a head count, and
 * redraws the result on every input change. buildContent creates the widgets in display order and
 * wires each change listener to render(false). commitHistory runs the same render with logging
 * turned on. render checks the bill, calls Calculators.tip, and then fills the hero and the
 * breakdown card.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

/** Bill tip + split, with 10/15/18/20 presets plus a custom rate. */
class TipActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.TIP

    private lateinit var bill: NumField
    private val presets = listOf(10.0, 15.0, 18.0, 20.0)
    private lateinit var tipChips: ChipRow
    private lateinit var customTip: NumField
    private lateinit var people: Stepper
    private lateinit var hero: Hero
    private lateinit var card: Card

    /** @return tip % from the chips, or the custom field when "Custom" selected. */
    private fun tipPct(): Double {
        // Index 4 is the fifth chip, "Custom". Indices 0 to 3 read from presets, so the chip order
        // must match presets. An empty or unparsable custom field counts as 0%.
        return if (tipChips.selected == 4) customTip.value() ?: 0.0 else presets[tipChips.selected]
    }

    override fun buildContent() {
        bill = addField(getString(R.string.calc_tip_bill), hint = "0", icon = R.drawable.ic_tool_tip)
        sectionLabel(getString(R.string.calc_tip_pct_section))
        // With selected = 1, the screen opens on the 15% chip.
        tipChips = addChipRow(listOf("10%", "15%", "18%", "20%", getString(R.string.calc_tip_custom)), selected = 1, 0)
        customTip = addField(getString(R.string.calc_tip_custom_field), hint = "0", suffix = "%")
        people = addStepper(getString(R.string.calc_tip_people), value = 1, min = 1)
        hero = addHero()
        card = addCard()

        bill.onChange { render(false) }
        customTip.onChange {
            // A non-empty custom entry switches the selection to the Custom chip when another chip
            // is active. Otherwise it redraws directly.
            if (customTip.text().isNotEmpty() && tipChips.selected != 4) tipChips.select(4) else render(false)
        }
        tipChips.onChange { render(false) }
        people.onChange { render(false) }
    }

    override fun commitHistory() {
        render(log = true)
    }

    private fun render(log: Boolean): Boolean {
        val b = bill.value()
        bill.setError(if (b == null || b <= 0) getString(R.string.err_positive) else null)
        // A missing, zero or negative bill hides the hero, empties the card and returns false
        // before anything is calculated or logged.
        if (b == null || b <= 0) { hero.hide(); card.clear(); return false }

        val pct = tipPct()
        val r = Calculators.tip(b, pct, people.value)
        hero.set(
            getString(R.string.calc_tip_total_title),
            Fmt.money(this, r.total),
            sub = getString(R.string.calc_tip_per_person, Fmt.money(this, r.perPerson)),
        )
        card.clear()
        card.row(getString(R.string.calc_tip_row_bill), Fmt.money(this, b))
        card.row(getString(R.string.calc_tip_row_tip, Fmt.pct(pct)), Fmt.money(this, r.tip), Emphasis.ACCENT)
        card.row(getString(R.string.calc_tip_row_total), Fmt.money(this, r.total))
        card.row(getString(R.string.calc_tip_people), people.value.toString())
        card.row(getString(R.string.calc_tip_row_per_person), Fmt.money(this, r.perPerson), Emphasis.GOOD)
        // Only commitHistory passes true, so typing never writes history.
        if (log) {
            logHistoryOnce("${Fmt.money(this, b)} · ${Fmt.pct(pct)} · ${people.value}p", Fmt.money(this, r.total))
            logCalculated()
        }
        return true
    }
}
