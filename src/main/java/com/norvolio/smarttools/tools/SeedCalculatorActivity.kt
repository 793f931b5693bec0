package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/** Result = a × b / c. */
class SeedCalculatorActivity : FarmCalculatorActivity() {
    /**
     * A c of zero gives Infinity or NaN under Double division, not an exception.
     */
    override val toolTitle = "Seed Calculator"
    override val labels = Triple(R.string.tractor_trip_distance, R.string.tractor_rate_per_hour, R.string.tractor_hours)
    override val resultLabel = R.string.tractor_total_charge
    override fun calculate(a: Double, b: Double, c: Double) = a * b / c
}
