/*
 * Checks the fuel log screen and FuelLog's arithmetic. Metric units are applied before each test,
 * ahead of building the activity, and fillUp() types odometer, fuel and cost into the form and
 * taps Add. The screen tests cover mileage and cost per kilometre, refusing a lower odometer
 * reading, imperial display over metric storage, and deleting a fill-up. The last test calls
 * summary and legs directly.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.data.FuelLog
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FuelTrackingActivity
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FuelTrackingActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun metric() = AppUnits.applySystem(app, "metric")

    private val Activity.root get() = window.decorView

    /** Types a fill-up into the form and taps Add, as a person at the pump would. */
    private fun Activity.fillUp(odometer: String, fuel: String, cost: String) {
        root.field(getString(R.string.fuel_log_odometer)).setText(odometer)
        root.field(getString(R.string.fuel_log_fuel)).setText(fuel)
        root.field(getString(R.string.fuel_log_cost)).setText(cost)
        root.findText(getString(R.string.fuel_log_add))!!.performClick()
    }

    @Test
    fun twoFillUpsGiveTheMileageAndCostPerKilometre() {
        val activity = Robolectric.buildActivity(FuelTrackingActivity::class.java).setup().get()
        activity.fillUp("12000", "40", "60")
        activity.fillUp("12500", "40", "64")

        // Mileage uses the second fill only: 500 km on 40 L gives 12.5 km/L.
        assertTrue(activity.root.shows("12.5 km/L"))
        assertTrue(activity.root.shows(activity.getString(R.string.fuel_log_first_fill)))
        // The total counts every fill: 60 + 64 = 124.
        assertTrue(activity.root.shows(Fmt.money(activity, 124.0)))
        // Cost per km leaves out the first fill's cost: 64 / 500 = 0.128.
        assertTrue(activity.root.shows(Fmt.money2(activity, 64.0 / 500)))
        assertTrue(activity.root.shows("500 km"))
    }

    @Test
    fun anOdometerBelowTheLastReadingIsRefused() {
        val activity = Robolectric.buildActivity(FuelTrackingActivity::class.java).setup().get()
        activity.fillUp("12000", "40", "60")
        activity.fillUp("11900", "30", "45")

        assertEquals(1, FuelLog.all(activity).size)
        // The error names the last reading, 12,000 km, with digit grouping.
        val error = activity.getString(R.string.fuel_log_odometer_low, "12,000 km")
        assertTrue(activity.root.fieldBox(activity.getString(R.string.fuel_log_odometer)).shows(error))
    }

    @Test
    fun inMilesTheLogReadsInGallonsAndMilesPerGallon() {
        // Overrides the metric setting from @Before before the activity is built.
        AppUnits.applySystem(app, "imperial")
        val activity = Robolectric.buildActivity(FuelTrackingActivity::class.java).setup().get()
        activity.fillUp("1000", "10", "35")
        activity.fillUp("1300", "10", "36")

        // 300 miles on 10 US gallons, kept in km and litres and read back.
        assertTrue(activity.root.shows("30 mpg"))
        assertTrue(activity.root.shows("10 gal · ${Fmt.money(activity, 36.0)}"))
        // The odometer is stored in kilometres: 1300 miles × 1.609344 = 2092.1472 km.
        assertEquals(1300 * 1.609344, FuelLog.all(activity).last().odometerKm, 1e-6)
    }

    @Test
    fun deletingAFillUpTakesItOutOfTheTotals() {
        val activity = Robolectric.buildActivity(FuelTrackingActivity::class.java).setup().get()
        activity.fillUp("12000", "40", "60")
        activity.fillUp("12500", "40", "64")
        // The newest fill-up is listed first.
        activity.root.findText(activity.getString(R.string.fuel_log_delete))!!.performClick()

        // Only the first fill-up, at 12000 km, is left.
        assertEquals(listOf(12000.0), FuelLog.all(activity).map { it.odometerKm })
        assertTrue(activity.root.shows(Fmt.money(activity, 60.0)))
    }

    @Test
    fun theFirstFillUpsFuelIsLeftOutOfTheMileage() {
        val log = listOf(
            FuelLog.FillUp(1, 0, 1000.0, 50.0, 100.0),
            FuelLog.FillUp(2, 0, 1400.0, 30.0, 60.0),
            FuelLog.FillUp(3, 0, 1700.0, 20.0, 40.0),
        )
        val summary = FuelLog.summary(log)
        // Distance 1700 − 1000 = 700 km over the fuel after the first fill, 30 + 20 = 50 L, gives
        // 14 km/L; cost per km uses 60 + 40 = 100 over 700 km, while the total counts all three
        // fills, 200.
        assertEquals(700.0 / 50.0, summary.kmPerLitre!!, 1e-9)
        assertEquals(100.0 / 700.0, summary.costPerKm!!, 1e-9)
        assertEquals(200.0, summary.totalCost, 1e-9)
        // Each leg after the first divides its distance by its own fuel: 400 / 30 ≈ 13.33 and 300
        // / 20 = 15; the first has no earlier reading and gives null.
        assertEquals(listOf(null, 400.0 / 30.0, 300.0 / 20.0), FuelLog.legs(log).map { it.kmPerLitre })
    }
}
