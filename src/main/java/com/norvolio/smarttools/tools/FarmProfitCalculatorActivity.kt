/*
 * Computes profit as harvest times price per quintal minus total cost. For example, 10, 2000 and
 * 5000 give 15000, and the result can be negative.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

class FarmProfitCalculatorActivity : FarmCalculatorActivity() {
    override val toolTitle = "Farm Profit Calculator"
    override val labels = Triple(R.string.fp_calc_harvest, R.string.fp_calc_price_per_quintal,
        R.string.fp_calc_total_cost)
    override val resultLabel = R.string.fp_profit
    override fun calculate(a: Double, b: Double, c: Double) = a * b - c
}
