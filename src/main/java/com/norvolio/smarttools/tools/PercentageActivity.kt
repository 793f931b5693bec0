/*
 * Builds a percentage calculator screen with a three-option mode selector and two numeric fields.
 * Every change to the mode or either field re-renders without logging, while commitHistory
 * re-renders with logging. render checks the inputs, chooses the headline, value and subtitle for
 * the selected mode, fills the hero, then rebuilds the card rows. It logs only when the inputs
 * pass every check.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

/** Percentage toolkit: A% of B, A is what % of B, percentage change. */
class PercentageActivity : BaseToolActivity() {

    override val calcId = Calculators.CalcId.PERCENTAGE

    private lateinit var mode: Segmented
    private lateinit var valueA: NumField
    private lateinit var valueB: NumField
    private lateinit var hero: Hero
    private lateinit var card: Card

    override fun buildContent() {
        sectionLabel(getString(R.string.calc_c_mode))
        mode = addSegmented(
            listOf(
                getString(R.string.calc_pct_seg_of),
                getString(R.string.calc_pct_seg_change),
                getString(R.string.calc_pct_seg_aisb),
            ),
            selected = 0,
        )
        valueA = addField(getString(R.string.calc_pct_value_a), "0")
        valueB = addField(getString(R.string.calc_pct_value_b), "0")
        hero = addHero()
        card = addCard()

        mode.onChange { render(false) }
        valueA.onChange { render(false) }
        valueB.onChange { render(false) }
    }

    /**
     * The Boolean result is dropped, so an invalid input simply logs nothing.
     */
    override fun commitHistory() { render(true) }

    private fun render(log: Boolean): Boolean {
        val a = valueA.value()
        val b = valueB.value()
        // Both errors are set before the early return, so each empty field shows its own message
        // at once.
        valueA.setError(if (a == null) getString(R.string.calc_c_required) else null)
        valueB.setError(if (b == null) getString(R.string.calc_c_required) else null)
        if (a == null || b == null) { hero.hide(); card.clear(); return false }

        // (hero headline, hero big value, hero subtitle)
        val head: Triple<String, String, String?>
        when (mode.selected) {
            0 -> head = Triple(
                getString(R.string.calc_pct_cap_of, Fmt.num(a), Fmt.num(b)),
                Fmt.num(Calculators.percentOf(a, b)), null,
            )
            1 -> {
                // Mode 1 rejects a zero A by flagging field A and returning false before anything
                // is logged.
                if (a == 0.0) { valueA.setError(getString(R.string.calc_c_cannot_zero)); hero.hide(); card.clear(); return false }
                val pct = Calculators.percentChange(a, b)
                head = Triple(
                    getString(R.string.calc_pct_change),
                    Fmt.pct(pct), getString(if (pct >= 0) R.string.calc_pct_increase else R.string.calc_pct_decrease),
                )
            }
            else -> {
                // Mode 2 rejects a zero B in the same way, flagging field B instead.
                if (b == 0.0) { valueB.setError(getString(R.string.calc_c_cannot_zero)); hero.hide(); card.clear(); return false }
                head = Triple(
                    getString(R.string.calc_pct_cap_isof, Fmt.num(a), Fmt.num(b)),
                    Fmt.pct(Calculators.percentIsWhatOf(a, b)), null,
                )
            }
        }
        val (headline, value, subtitle) = head
        // percentChange is computed again here, so only mode 1 with a negative change gets WARN.
        val dir = if (mode.selected == 1 && Calculators.percentChange(a, b) < 0) Emphasis.WARN else Emphasis.ACCENT
        hero.set(headline, value, sub = subtitle)

        // render runs on every edit, so the old rows must be removed or new ones would pile up.
        card.clear()
        when (mode.selected) {
            0 -> {
                card.row(getString(R.string.calc_c_result), Fmt.num(Calculators.percentOf(a, b)), Emphasis.ACCENT)
                // The second row uses 100 - a. For example, a = 30 gives a label built from 70 and
                // the value percentOf(70, b).
                card.row(getString(R.string.calc_pct_complement, Fmt.num(100 - a)),
                    Fmt.num(Calculators.percentOf(100 - a, b)))
            }
            1 -> {
                val diff = b - a
                card.row(getString(R.string.calc_pct_difference), Fmt.num(diff),
                    if (diff >= 0) Emphasis.GOOD else Emphasis.WARN)
                card.row(getString(R.string.calc_pct_change), Fmt.pct(Calculators.percentChange(a, b)), dir)
            }
            else -> {
                card.row(getString(R.string.calc_pct_percentage), Fmt.pct(Calculators.percentIsWhatOf(a, b)), Emphasis.ACCENT)
                card.row(getString(R.string.calc_pct_remaining), Fmt.num(b - a))
            }
        }

        // This is true only through commitHistory, so live edits never write history.
        if (log) {
            logHistoryOnce(headline, value)
            logCalculated()
        }
        return true
    }
}
