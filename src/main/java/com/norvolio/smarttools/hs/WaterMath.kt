package com.norvolio.smarttools.hs

/** Pure, offline water math computed from the day→ml ledger. */
object WaterMath {

    data class WaterStats(
        val todayMl: Int,
        val avg7Ml: Int,
        val goalHitDays: Int,
        val streak: Int,
        val remainingMl: Int,
    )

    fun stats(byDay: Map<Long, Int>, goalMl: Int, todayEpochDay: Long): WaterStats {
        val today = byDay[todayEpochDay] ?: 0
        val last7 = (0..6).map { byDay[todayEpochDay - it] ?: 0 }
        /**
         * Integer division over all seven days, with unlogged days counting as 0.
         */
        val avg7 = last7.sum() / 7
        val hit = last7.count { it >= goalMl }

        // Consecutive days ending today that met the goal.
        var streak = 0
        var d = todayEpochDay
        /**
         * The goalMl > 0 check stops an endless loop, since with a non-positive goal every day,
         * logged or not, would qualify.
         */
        while ((byDay[d] ?: 0) >= goalMl && goalMl > 0) {
            streak++
            d--
        }
        return WaterStats(today, avg7, hit, streak, (goalMl - today).coerceAtLeast(0))
    }

    /** Ordered (oldest→newest) totals for the last 7 days. */
    fun week(byDay: Map<Long, Int>, todayEpochDay: Long): List<Int> =
        (6 downTo 0).map { byDay[todayEpochDay - it] ?: 0 }
}
