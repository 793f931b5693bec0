/*
 * Computes bags needed as area times dose divided by bag size. For example, 2, 100 and 50 give 4,
 * and the result is not rounded to whole bags.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

class FertilizerCalculatorActivity : FarmCalculatorActivity() {
    override val toolTitle = "Fertilizer Calculator"
    override val labels = Triple(R.string.fp_calc_area, R.string.fp_calc_dose,
        R.string.fp_calc_bag_size)
    override val resultLabel = R.string.fp_calc_bags
    override fun calculate(a: Double, b: Double, c: Double) = a * b / c
}
