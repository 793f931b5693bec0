package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/**
 * Spray Mixer Calculator.
 */
class SprayMixerCalculatorActivity : FarmCalculatorActivity() {

    override val toolTitle = "Spray Mixer Calculator"
    override val labels = Triple(R.string.tractor_hours, R.string.tractor_minutes, R.string.tractor_rate_per_hour)
    /**
     * The result under this label divides by the third input; Double math gives Infinity or NaN
     * for zero instead of throwing.
     */
    override val resultLabel = R.string.tractor_total_charge

    /** Result = (in1 × in2) ÷ in3. */
    override fun calculate(in1: Double, in2: Double, in3: Double): Double = (in1 * in2) / in3
}
