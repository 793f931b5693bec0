/*
 * Gives the inherited calculator its title, its three input labels, its result label and its
 * formula.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/** Result = a × b / c. */
class SeedCalculatorActivity : FarmCalculatorActivity() {
    override val toolTitle = "Seed Calculator"
    override val labels = Triple(R.string.fp_calc_area, R.string.fp_calc_seed_rate, R.string.fp_calc_packet_size)
    override val resultLabel = R.string.fp_calc_packets
    /**
     * For example, 100 × 2 / 25 gives 8. Because these are Doubles, a c of 0 gives Infinity or NaN
     * instead of throwing.
     */
    override fun calculate(a: Double, b: Double, c: Double) = a * b / c
}
