/*
 * Shows a fuel log with summary tiles, an entry form and a history of fill-ups, all rebuilt by
 * render from what FuelLog currently holds. Values are stored in kilometres and litres, and are
 * converted to and from miles and US gallons only for display and input when miles is true. Adding
 * or deleting a fill-up writes through FuelLog and then calls render again, so every tile and card
 * is recomputed from the stored log.
 */
package com.norvolio.smarttools.tools

import android.view.Gravity
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.data.FuelLog
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import java.text.DateFormat
import java.util.Currency
import java.util.Date

/**
 * Fuel Tracking: a log of fill-ups (odometer, fuel, cost) with the mileage between them, the
 * average mileage, the money spent and the cost per distance. Miles and US gallons where the
 * person's distance unit is miles, kilometres and litres otherwise; the log itself is metric.
 */
class FuelTrackingActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.fuel_log_title)

    /**
     * Read fresh on each access, so every conversion in a render follows the distance unit set at
     * that moment.
     */
    private val miles get() = AppUnits.distance(this) == AppUnits.Distance.MI

    override fun buildContent() = render()

    private fun render() {
        // Clearing first matters because render runs again after each add or delete; without it
        // the sections would stack up.
        content.removeAllViews()
        val fillUps = FuelLog.all(this)
        val summary = FuelLog.summary(fillUps)
        val distanceUnit = getString(if (miles) R.string.fuel_log_unit_mi else R.string.fuel_log_unit_km)
        val fuelUnit = getString(if (miles) R.string.fuel_log_unit_gal else R.string.fuel_log_unit_l)

        // Cost per distance is stored per kilometre, so it is multiplied by km per mile for miles:
        // 0.10 per km shows as about 0.16 per mile.
        addStatTiles(listOf(
            StatTile(getString(R.string.fuel_log_average), summary.kmPerLitre?.let { mileage(it) } ?: "—", Emphasis.ACCENT),
            StatTile(getString(R.string.fuel_log_spent), Fmt.money(this, summary.totalCost)),
            StatTile(getString(R.string.fuel_log_cost_per, distanceUnit),
                summary.costPerKm?.let { Fmt.money2(this, if (miles) it * KM_PER_MILE else it) } ?: "—"),
            StatTile(getString(R.string.fuel_log_distance), "${Fmt.num(distance(summary.distanceKm), 0)} $distanceUnit"),
        ), 0)

        sectionLabel(getString(R.string.fuel_log_add_title))
        val odometer = addField(getString(R.string.fuel_log_odometer), "0", distanceUnit, marginTop = 4)
        val fuel = addField(getString(R.string.fuel_log_fuel), "0", fuelUnit)
        // Currency.getInstance throws on an unrecognised code, so the field then gets no currency
        // suffix instead of crashing.
        val cost = addField(getString(R.string.fuel_log_cost), "0", runCatching { Currency.getInstance(prefs.currencyCode).symbol }.getOrNull())
        addPrimaryButton(getString(R.string.fuel_log_add)).setOnClickListener {
            val odometerValue = odometer.value()
            val fuelValue = fuel.value()
            val costValue = cost.value()
            val lastKm = FuelLog.lastOdometerKm(this)
            // The entry is converted to kilometres before it is compared with lastKm, which is
            // metric: 100 mi becomes 160.9344 km.
            val odometerKm = odometerValue?.let { if (miles) it * KM_PER_MILE else it }
            odometer.setError(when {
                odometerKm == null || odometerKm <= 0 -> getString(R.string.err_positive)
                // Mileage is the distance since the last fill-up, so the odometer can only go up.
                lastKm != null && odometerKm <= lastKm -> getString(R.string.fuel_log_odometer_low, "${Fmt.num(distance(lastKm), 1)} $distanceUnit")
                else -> null
            })
            // Fuel must be above zero, while cost may be zero.
            fuel.setError(if (fuelValue == null || fuelValue <= 0) getString(R.string.err_positive) else null)
            cost.setError(if (costValue == null || costValue < 0) getString(R.string.fuel_log_cost_invalid) else null)
            // All three errors are set before this check, so every bad field is flagged at once;
            // the same conditions then stop the save.
            if (odometerKm == null || odometerKm <= 0 || (lastKm != null && odometerKm <= lastKm) ||
                fuelValue == null || fuelValue <= 0 || costValue == null || costValue < 0) return@setOnClickListener
            // Fuel in gallons is stored as litres, so 10 gal is saved as about 37.85 L; cost is
            // kept as entered.
            FuelLog.add(this, odometerKm, if (miles) fuelValue * LITRES_PER_GALLON else fuelValue, costValue)
            toast(getString(R.string.fuel_log_added))
            render()
        }

        sectionLabel(getString(R.string.fuel_log_history))
        if (fillUps.isEmpty()) {
            addInfoCard(R.drawable.ic_tool_fuel, getString(R.string.fuel_log_empty), R.color.st_accent, 4)
            // With no fill-ups, the history shows only the empty card.
            return
        }
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // Newest first, as a person looks for the fill-up they just made.
        FuelLog.legs(fillUps).asReversed().forEach { leg ->
            val fillUp = leg.fillUp
            val card = addCard(8)
            card.row(dateFormat.format(Date(fillUp.atMillis)), "${Fmt.num(distance(fillUp.odometerKm), 1)} $distanceUnit")
            card.row(getString(R.string.fuel_log_fuel_cost),
                "${Fmt.num(if (miles) fillUp.litres / LITRES_PER_GALLON else fillUp.litres, 2)} $fuelUnit · ${Fmt.money(this, fillUp.cost)}")
            // A leg with no kmPerLitre shows the first-fill text instead of a mileage.
            card.row(getString(R.string.fuel_log_mileage), leg.kmPerLitre?.let { mileage(it) } ?: getString(R.string.fuel_log_first_fill))
            card.addView(TextView(this).apply {
                text = getString(R.string.fuel_log_delete)
                setTextColor(colorInt(R.color.st_danger))
                gravity = Gravity.END
                setPadding(0, 0, 0, dp(8))
                setOnClickListener {
                    // After deleting, render recomputes the summary and the legs from the fill-ups
                    // that remain.
                    FuelLog.delete(this@FuelTrackingActivity, fillUp.id)
                    render()
                }
            })
        }
    }

    /** Mileage in the person's units: km/L, or miles per US gallon. */
    private fun mileage(kmPerLitre: Double): String =
        if (miles) getString(R.string.fuel_log_mpg, Fmt.num(kmPerLitre * LITRES_PER_GALLON / KM_PER_MILE, 1))
        else getString(R.string.fuel_log_km_per_l, Fmt.num(kmPerLitre, 1))

    /**
     * Converts only for display, so 160.9344 km shows as 100 mi.
     */
    private fun distance(km: Double) = if (miles) km / KM_PER_MILE else km

    private companion object {
        const val KM_PER_MILE = 1.609344
        /**
         * Together with KM_PER_MILE, this gives mileage in mpg: 10 km/L × 3.785411784 / 1.609344
         * is about 23.5 mpg.
         */
        const val LITRES_PER_GALLON = 3.785411784
    }
}
