/*
 * Recomputes a discounted price live as the user edits three numeric fields: price, discount
 * percent and extra tax percent. Each edit calls render without logging. render validates the
 * input, calls Calculators.discount and refills the hero line and the breakdown card.
 * commitHistory runs the same render with logging on, so a history entry is written only on
 * commit, not on each keystroke.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

class DiscountActivity : BaseToolActivity() {

    override val calcId = Calculators.CalcId.DISCOUNT

    private lateinit var price: NumField
    private lateinit var disc: NumField
    private lateinit var tax: NumField
    private lateinit var hero: Hero
    private lateinit var card: Card

    override fun buildContent() {
        price = addField(getString(R.string.calc_disc_original_price), "0", null, R.drawable.ic_tool_discount, marginTop = 0)
        disc = addField(getString(R.string.calc_disc_discount), "0", suffix = "%")
        tax = addField(getString(R.string.calc_disc_extra_tax), "0", suffix = "%")
        hero = addHero()
        card = addCard()
        price.onChange { render(false) }; disc.onChange { render(false) }; tax.onChange { render(false) }
    }

    override fun commitHistory() { render(true) }

    private fun render(log: Boolean): Boolean {
        // Empty discount or tax counts as 0. Price stays nullable, so an empty price is treated as
        // invalid.
        val p = price.value(); val d = disc.value() ?: 0.0; val t = tax.value() ?: 0.0
        // Errors are set before the early return, so the field messages appear even when no result
        // is shown.
        price.setError(if (p == null || p <= 0) getString(R.string.err_positive) else null)
        disc.setError(if (d < 0 || d > 100) getString(R.string.err_range_percent) else null)
        // Price must be above 0 and discount within 0 to 100 inclusive. Otherwise the previous
        // result is cleared.
        if (p == null || p <= 0 || d < 0 || d > 100) { hero.hide(); card.clear(); return false }
        val r = Calculators.discount(p, d, t)
        hero.set(getString(R.string.calc_disc_final_price), Fmt.money(this, r.finalPrice),
            sub = getString(R.string.calc_disc_you_save_sub, Fmt.money(this, r.saved)))
        card.clear()
        card.row(getString(R.string.calc_disc_original_price), Fmt.money(this, r.original))
        card.row(getString(R.string.calc_disc_discount), Fmt.pct(d))
        card.row(getString(R.string.calc_disc_you_save), Fmt.money(this, r.saved), Emphasis.GOOD)
        // The tax rows are added only when tax is above 0.
        if (t > 0) {
            // The tax row is the difference between the final and pre-tax prices. For example, a
            // final price of 88 and a pre-tax price of 80 shows 8 as the tax added.
            val afterDisc = r.original - r.saved
            card.row(getString(R.string.calc_disc_price_after), Fmt.money2(this, afterDisc))
            card.row(getString(R.string.calc_disc_tax_added, Fmt.pct(t)), Fmt.money2(this, r.finalPrice - afterDisc), Emphasis.WARN)
        }
        card.row(getString(R.string.calc_disc_final_price), Fmt.money(this, r.finalPrice), Emphasis.ACCENT)
        // The entry's label is the price and the discount, and its result is the final price.
        if (log) { logHistoryOnce("${Fmt.money(this, p)} · ${Fmt.pct(d)} off", Fmt.money(this, r.finalPrice)); logCalculated() }
        // The return value tells whether a result was shown. commitHistory does not use it.
        return true
    }
}
