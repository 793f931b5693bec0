package com.norvolio.smarttools.pd

import kotlin.math.roundToInt

/**
 * Pure derivations over days and counts — no Android, no I/O, no
 * coroutines.
 */
object HabitMath {

    /** Whole percentage (0..100) of [scheduled] habits already completed [done]. */
    fun completionPct(done: Int, scheduled: Int): Int {
        // Zero or negative scheduled gives 0 instead of dividing by zero.
        if (scheduled <= 0) return 0
        // Halves round up, e.g. 2 of 3 gives 66.67, so 67; 5 of 4 clamps to 100.
        return ((done.toDouble() / scheduled.toDouble() * 100.0).roundToInt())
            .coerceIn(0, 100)
    }

    /**
     * Consecutive-day streak ending today: the number of days, walking backward
     * from [todayEpochDay], that appear in [completedDayEpochs]. Returns 0 if
     * today itself isn't in the set.
     */
    fun currentStreak(completedDayEpochs: Set<Long>, todayEpochDay: Long): Int {
        var streak = 0
        var day = todayEpochDay
        while (day in completedDayEpochs) {
            streak++
            day -= 1
        }
        return streak
    }

    /** Longest run of consecutive days in [activeDays] — not anchored to "today"
     *  like [currentStreak], just the longest such run anywhere in the set. */
    fun longestStreak(activeDays: Set<Long>): Int {
        if (activeDays.isEmpty()) return 0
        var best = 0
        for (day in activeDays) {
            // Only run starts walk forward, so each day is visited at most twice; {3,4,5,9} gives
            // 3.
            if ((day - 1) !in activeDays) {
                var run = 1
                var next = day + 1
                while (next in activeDays) {
                    run++
                    next++
                }
                if (run > best) best = run
            }
        }
        return best
    }
}
