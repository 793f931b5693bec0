package com.norvolio.smarttools.hs

import kotlin.math.abs
import kotlin.math.roundToInt

/** Pure, offline sleep math. */
object SleepMath {

    /** 0–100 score: 100% of the goal → 100, falling as you deviate either way. */
    fun score(durationMin: Int, goalMin: Int): Int {
        if (goalMin <= 0) return 0
        val ratio = durationMin.toDouble() / goalMin
        // Loses 0.8 points per percent off the goal either way: 6 h against an 8 h goal is ratio
        // 0.75, scoring 80.
        val s = 100.0 * (1 - (0.8 * abs(1 - ratio)))
        return s.roundToInt().coerceIn(0, 100)
    }

    fun label(score: Int): Pair<String, HTone> = when {
        score >= 80 -> "Good sleep" to HTone.GOOD
        score >= 60 -> "Fair sleep" to HTone.WARN
        else -> "Poor sleep" to HTone.DANGER
    }

    /** (averageHours, totalDebtHours) over the given durations. Debt is negative when below the goal. */
    fun weekly(durations: List<Int>, goalMin: Int): Pair<Double, Double> {
        if (durations.isEmpty()) return 0.0 to 0.0
        val avgHours = durations.average() / 60.0
        // Each difference is widened to Long before summing, so a long list cannot overflow Int.
        val debtMin = durations.sumOf { (it - goalMin).toLong() }
        return avgHours to debtMin / 60.0
    }
}
