/*
 * Robolectric tests for the offline farm calculators. Each opens a calculator, types three numbers
 * under their visible labels, taps Calculate and looks for the expected figure and result label.
 * The worked numbers in each test pin the formula: for example, farm profit is 10 × 95 − 200 =
 * 750. The last two tests cover reading a decimal comma under a German locale and refusing a zero
 * input.
 */
package com.norvolio.smarttools.fp

import android.app.Activity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FarmProfitCalculatorActivity
import com.norvolio.smarttools.tools.FertilizerCalculatorActivity
import com.norvolio.smarttools.tools.MilkProfitCalculatorActivity
import com.norvolio.smarttools.tools.SeedCalculatorActivity
import com.norvolio.smarttools.tools.SprayMixerCalculatorActivity
import com.norvolio.smarttools.tools.TractorCalculatorActivity
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The offline farm calculators, each fed the three values a person would type. */
@RunWith(RobolectricTestRunner::class)
class FarmCalculatorsTest {

    /** Opens [screen], types [values] under the labels [labels] and taps Calculate. */
    private fun <T : Activity> calculate(screen: Class<T>, labels: List<Int>, values: List<String>): T {
        val activity = Robolectric.buildActivity(screen).setup().get()
        // zip pairs labels with values by position and drops any extra items in the longer list.
        labels.zip(values).forEach { (label, value) -> activity.root.type(activity.getString(label), value) }
        // Every calculator's button carries the tractor_calculate string, so one label taps them
        // all.
        activity.root.tap(activity.getString(R.string.tractor_calculate))
        return activity
    }

    @Test
    fun tractorHireByTimeChargesTheRateForHoursAndMinutes() {
        // 2 h 30 min is 2.5 h, and 2.5 × 400 = 1000.
        val activity = calculate(TractorCalculatorActivity::class.java,
            listOf(R.string.tractor_rate_per_hour, R.string.tractor_hours, R.string.tractor_minutes), listOf("400", "2", "30"))
        assertTrue(activity.root.shows(Fmt.money(activity, 1000.0)))
        assertTrue(activity.root.shows("2.5 h"))
    }

    @Test
    fun tractorTripCostsTheDieselForItsDistance() {
        val activity = Robolectric.buildActivity(TractorCalculatorActivity::class.java).setup().get()
        // Switches to trip mode, which takes distance, mileage and diesel price instead of time.
        activity.root.tap(activity.getString(R.string.tractor_trip_mode))
        listOf(R.string.tractor_trip_distance to "30", R.string.tractor_mileage to "6", R.string.tractor_diesel_price to "90")
            .forEach { (label, value) -> activity.root.type(activity.getString(label), value) }
        activity.root.tap(activity.getString(R.string.tractor_calculate))
        // 30 / 6 = 5 L of diesel, and 5 × 90 = 450.
        assertTrue(activity.root.shows(Fmt.money(activity, 450.0)))
        assertTrue(activity.root.shows("5 L"))
    }

    @Test
    fun farmProfitIsTheFirstTwoMultipliedLessTheThird() {
        val activity = calculate(FarmProfitCalculatorActivity::class.java,
            listOf(R.string.fp_calc_harvest, R.string.fp_calc_price_per_quintal, R.string.fp_calc_total_cost), listOf("10", "95", "200"))
        assertTrue(activity.root.shows("750"))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_profit)))
    }

    @Test
    fun seedNeedIsTheFirstTwoMultipliedOverTheThird() {
        val activity = calculate(SeedCalculatorActivity::class.java,
            listOf(R.string.fp_calc_area, R.string.fp_calc_seed_rate, R.string.fp_calc_packet_size), listOf("10", "50", "4"))
        // 10 × 50 / 4 = 125 packets.
        assertTrue(activity.root.shows("125"))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_calc_packets)))
    }

    @Test
    fun fertilizerNeedKeepsTwoDecimals() {
        val activity = calculate(FertilizerCalculatorActivity::class.java,
            listOf(R.string.fp_calc_area, R.string.fp_calc_dose, R.string.fp_calc_bag_size), listOf("2", "50", "3"))
        // 2 × 50 / 3 = 33.333…, shown rounded to 33.33.
        assertTrue(activity.root.shows("33.33"))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_calc_bags)))
    }

    @Test
    @Config(qualifiers = "de")
    fun aDecimalCommaIsReadAsTheDecimalMark() {
        val activity = calculate(FertilizerCalculatorActivity::class.java,
            listOf(R.string.fp_calc_area, R.string.fp_calc_dose, R.string.fp_calc_bag_size), listOf("2,5", "50", "5"))
        // 2.5 × 50 / 5 = 25.
        assertTrue(activity.root.shows("25"))
    }

    @Test
    fun sprayMixIsTheFirstTwoMultipliedOverTheThird() {
        val activity = calculate(SprayMixerCalculatorActivity::class.java,
            listOf(R.string.fp_calc_tank, R.string.fp_calc_chemical_per_acre, R.string.fp_calc_water_per_acre), listOf("15", "2", "4"))
        // 15 × 2 / 4 = 7.5.
        assertTrue(activity.root.shows("7.5"))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_calc_chemical_per_tank)))
    }

    @Test
    fun milkProfitIsTheMilksPriceLessTheFeed() {
        val activity = calculate(MilkProfitCalculatorActivity::class.java,
            listOf(R.string.fp_calc_milk_litres, R.string.fp_rate_per_litre, R.string.fp_calc_feed_per_day), listOf("20", "45", "300"))
        // 20 × 45 = 900, less 300 of feed, gives 600.
        assertTrue(activity.root.shows("600"))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_calc_profit_per_day)))
    }

    @Test
    fun aZeroInputIsTurnedAwayWithoutAResult() {
        val activity = calculate(MilkProfitCalculatorActivity::class.java,
            listOf(R.string.fp_calc_milk_litres, R.string.fp_rate_per_litre, R.string.fp_calc_feed_per_day), listOf("20", "45", "0"))
        assertEquals(activity.getString(R.string.err_positive), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.root.shows(activity.getString(R.string.fp_calc_profit_per_day)))
    }
}
