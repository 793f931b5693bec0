package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

class FarmProfitCalculatorActivity : FarmCalculatorActivity() {
    override val toolTitle = "Farm Profit Calculator"
    override val labels = Triple(R.string.tractor_trip_distance, R.string.tractor_diesel_price,
        R.string.tractor_rate_per_hour)
    override val resultLabel = R.string.tractor_total_charge
    /**
     * For example, 10, 95 and 200 give 10 * 95 - 200 = 750; the result goes negative when c
     * exceeds a * b.
     */
    override fun calculate(a: Double, b: Double, c: Double) = a * b - c
}
