package com.norvolio.smarttools.hs

import java.time.LocalDate

/** Pure, offline weight math. */
object WeightMath {

    /** 0..1 progress toward the goal given a start and current weight. */
    fun goalProgress(start: Double, current: Double, goal: Double): Double {
        val d = start - goal
        // A goal within 0.01 of the start counts as reached, avoiding division by nearly zero.
        if (Math.abs(d) < 0.01) return 1.0
        // Clamped so that overshooting the goal, or moving away from it, stays within 0..1.
        return ((start - current) / d).coerceIn(0.0, 1.0)
    }

    /**
     * On newest-first [entries]: the first entry's value minus that of the newest entry dated
     * at/before [today] − 30 days (or the last entry if none is); null with fewer than two entries
     * or when both share a date.
     */
    fun monthDelta(entries: List<Pair<LocalDate, Double>>, today: LocalDate): Double? {
        if (entries.size < 2) return null
        val current = entries.first().second
        val cutoff = today.minusDays(30)
        val ref = entries.firstOrNull { it.first <= cutoff } ?: entries.last()
        if (ref.first == entries.first().first) return null
        return current - ref.second
    }
}
