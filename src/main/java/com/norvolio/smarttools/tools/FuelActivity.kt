/*
 * Fuel cost screen that builds three numeric fields, a round-trip switch, a headline and a detail
 * card, and recomputes whenever a field is edited or the switch is toggled. Each recompute checks
 * the inputs, passes them to Calculators.fuel, and fills the headline and card. History is written
 * only through commitHistory, which reruns the same render with logging turned on.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

/** Fuel cost from distance, mileage and price (optional round trip). */
class FuelActivity : BaseToolActivity() {

    override val calcId = Calculators.CalcId.FUEL

    private lateinit var distance: NumField
    private lateinit var mileage: NumField
    private lateinit var priceField: NumField
    private lateinit var roundTrip: SwitchRow
    private lateinit var hero: Hero
    private lateinit var card: Card

    override fun buildContent() {
        distance = addField(getString(R.string.calc_fuel_distance), "0", "km", R.drawable.ic_tool_fuel, marginTop = 0)
        mileage = addField(getString(R.string.calc_fuel_mileage), "0", "km/L")
        priceField = addField(getString(R.string.calc_fuel_price), "0", "/L")
        roundTrip = addSwitchRow(getString(R.string.calc_fuel_round_trip), false)

        hero = addHero()
        card = addCard()

        // Live edits pass false, so typing never writes history.
        distance.onChange { render(false) }
        mileage.onChange { render(false) }
        priceField.onChange { render(false) }
        roundTrip.switch.setOnCheckedChangeListener { _, _ -> render(false) }
    }

    /**
     * Returns true only when all three inputs are positive and results are shown.
     */
    private fun render(log: Boolean): Boolean {
        val d = distance.value()
        val mil = mileage.value()
        val p = priceField.value()

        // Each field sets its own error, so several errors can show at once; a missing value, zero
        // and negative numbers all count as invalid.
        distance.setError(if (d == null || d <= 0) getString(R.string.err_positive) else null)
        mileage.setError(if (mil == null || mil <= 0) getString(R.string.err_positive) else null)
        priceField.setError(if (p == null || p <= 0) getString(R.string.err_positive) else null)
        // Any invalid input hides the headline and empties the card so old results do not stay on
        // screen, e.g. distance 100 with mileage 0.
        if (d == null || d <= 0 || mil == null || mil <= 0 || p == null || p <= 0) {
            hero.hide(); card.clear(); return false
        }

        val r = Calculators.fuel(d, mil, p, roundTrip.switch.isChecked)
        hero.set(
            getString(R.string.calc_fuel_total_cost),
            Fmt.money(this, r.cost),
            sub = getString(R.string.calc_fuel_sub, Fmt.num(r.litres, 2), Fmt.num(r.distance, 0))
        )
        // Clearing first keeps repeated renders from stacking duplicate rows.
        card.clear()
        card.row(getString(R.string.calc_fuel_distance), getString(R.string.calc_fuel_km_value, Fmt.num(r.distance, 0)))
        card.row(getString(R.string.calc_fuel_needed), getString(R.string.calc_fuel_l_value, Fmt.num(r.litres, 2)))
        card.row(getString(R.string.calc_fuel_cost_per_km), Fmt.money(this, r.costPerKm))
        card.row(getString(R.string.calc_fuel_total), Fmt.money(this, r.cost), Emphasis.ACCENT)

        if (log) {
            // The label shows distance with no decimals and mileage with one, e.g. "120 km · 14.5
            // km/L".
            logHistoryOnce(
                "${Fmt.num(d, 0)} km · ${Fmt.num(mil, 1)} km/L",
                Fmt.money(this, r.cost)
            )
            logCalculated()
        }
        return true
    }

    /**
     * Because render checks the inputs again, invalid inputs return before the logging step and
     * nothing is recorded.
     */
    override fun commitHistory() { render(true) }
}
