package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

class FertilizerCalculatorActivity : FarmCalculatorActivity() {
    override val toolTitle = "Fertilizer Calculator"
    override val labels = Triple(R.string.tractor_trip_distance, R.string.tractor_rate_per_hour,
        R.string.tractor_hours)
    override val resultLabel = R.string.tractor_total_charge
    /**
     * The base class rejects c <= 0, so this never divides by zero; for example, 10 * 50 / 4 =
     * 125.
     */
    override fun calculate(a: Double, b: Double, c: Double) = a * b / c
}
