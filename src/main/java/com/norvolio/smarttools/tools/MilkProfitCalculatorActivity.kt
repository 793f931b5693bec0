package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/** A day's dairy profit: the milk sold times its price, less the feed. */
class MilkProfitCalculatorActivity : FarmCalculatorActivity() {
    override val toolTitle = "Milk Profit Calculator"
    override val labels = Triple(R.string.fp_calc_milk_litres, R.string.fp_rate_per_litre, R.string.fp_calc_feed_per_day)
    override val resultLabel = R.string.fp_calc_profit_per_day
    /** For example, 20 litres at 45 with 300 of feed gives 20 * 45 - 300 = 600. */
    override fun calculate(a: Double, b: Double, c: Double) = a * b - c
}
