/*
 * Builds a two-mode tractor hire calculator: a segmented control switches between a time-based
 * form and a trip fuel form, and each switch clears and rebuilds the whole screen. Each form adds
 * its fields and button, then calls resultArea to create a hidden hero and details card below
 * them. The button validates input and passes the total and the primary quantity to show, which
 * reveals and refills those views. hero and details are replaced on every render, so show relies
 * on resultArea having run for the current form.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

/** Tractor hire charges — by time worked, and fuel used on a trip. */
class TractorCalculatorActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.tool_tractor_calculator)

    /**
     * 0 selects the time form and 1 the trip form; show also reads it to pick labels and units.
     */
    private var mode = 0
    private lateinit var hero: BaseToolActivity.Hero
    private lateinit var details: BaseToolActivity.Card
    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        addInfoCard(R.drawable.ic_tool_fuel_cost_calculator, getString(R.string.tractor_intro), R.color.st_accent, 0)
        addSegmented(listOf(getString(R.string.tractor_time_mode), getString(R.string.tractor_trip_mode)), mode, 16).onChange {
            // Rebuilding only on a real change skips a needless re-render when the selected
            // segment is tapped again.
            if (mode != it) { mode = it; render() }
        }
        if (mode == 0) timeForm() else tripForm()
    }

    private fun resultArea() {
        hero = addHero(18).apply { hide() }
        details = addCard(10).apply { inner.visibility = View.GONE }
    }

    private fun show(total: Double, primary: Double, primaryLabel: String) {
        hero.set(primaryLabel, Fmt.money(this, total), sub = getString(if (mode == 0) R.string.tractor_working_time else R.string.tractor_fuel_needed))
        details.inner.visibility = View.VISIBLE
        // Clearing first keeps repeated calculations from stacking extra rows.
        details.clear()
        details.row(if (mode == 0) getString(R.string.tractor_working_time) else getString(R.string.tractor_fuel_needed),
            if (mode == 0) "${Fmt.num(primary, 1)} h" else "${Fmt.num(primary, 2)} L")
        details.row(primaryLabel, Fmt.money(this, total), BaseToolActivity.Emphasis.ACCENT)
    }

    private fun timeForm() {
        sectionLabel(getString(R.string.tractor_time_details).uppercase())
        val rate = addField(getString(R.string.tractor_rate_per_hour), "0", "₹ / h", R.drawable.ic_tool_fuel_cost_calculator, marginTop = 8)
        val hours = addField(getString(R.string.tractor_hours), "0", "hours")
        val minutes = addField(getString(R.string.tractor_minutes), "0", "minutes")
        addPrimaryButton(getString(R.string.tractor_calculate)).setOnClickListener {
            // Blank fields count as zero; for example, 2 hours and 30 minutes give 2.5 h, and at
            // 400 per hour the total is 1000.
            val h = (hours.value() ?: 0.0) + (minutes.value() ?: 0.0) / 60.0
            val total = (rate.value() ?: 0.0) * h
            if (rate.value() == null || h <= 0) { toast(getString(R.string.err_positive)); return@setOnClickListener }
            show(total, h, getString(R.string.tractor_total_charge))
        }
        resultArea()
    }

    private fun tripForm() {
        sectionLabel(getString(R.string.tractor_trip_details).uppercase())
        val distance = addField(getString(R.string.tractor_trip_distance), "0", "km", R.drawable.ic_tool_fuel_cost_calculator, marginTop = 8)
        val mileage = addField(getString(R.string.tractor_mileage), "0", "km / L")
        val fuelPrice = addField(getString(R.string.tractor_diesel_price), "0", "₹ / L")
        addPrimaryButton(getString(R.string.tractor_calculate)).setOnClickListener {
            val dist = distance.value() ?: 0.0
            val m = mileage.value() ?: 0.0
            val p = fuelPrice.value() ?: 0.0
            // Requiring every value to be positive also keeps the mileage divisor away from zero.
            if (dist <= 0 || m <= 0 || p <= 0) { toast(getString(R.string.err_positive)); return@setOnClickListener }
            // For example, 30 km at 10 km/L needs 3 L, which at 90 per litre costs 270.
            val litres = dist / m
            show(litres * p, litres, getString(R.string.tractor_trip_cost))
        }
        resultArea()
    }
}
