/*
 * Plugs a title, three input labels, a result label and a formula into FarmCalculatorActivity.
 * With inputs 200, 2 and 20 the result is 20. A zero third input gives Infinity or NaN rather than
 * an exception.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/**
 * Spray Mixer Calculator.
 */
class SprayMixerCalculatorActivity : FarmCalculatorActivity() {

    override val toolTitle = "Spray Mixer Calculator"
    /**
     * Label order matches calculate's in1, in2 and in3.
     */
    override val labels = Triple(R.string.fp_calc_tank, R.string.fp_calc_chemical_per_acre, R.string.fp_calc_water_per_acre)
    override val resultLabel = R.string.fp_calc_chemical_per_tank

    /** Result = (in1 × in2) ÷ in3. */
    override fun calculate(in1: Double, in2: Double, in3: Double): Double = (in1 * in2) / in3
}
