package com.norvolio.smarttools.pd

/** A habit with its logged event timestamps (epoch millis). */
data class Habit(
    val id: Long,
    val name: String,
    val emoji: String,
    val kind: HabitKind,
    val unit: String,
    val unitPrice: Double,
    val currency: String,
    val goal: Int,
    val events: List<Long>,
) {
    /**
     * Counts every logged event, so several on one day all count.
     */
    fun total(): Int = events.size

    /** How many events were logged on [day] (epoch day). */
    fun countOn(day: Long): Int = events.count { epochDayOf(it) == day }

    /**
     * Both bounds are inclusive epoch days; from greater than toInclusive yields 0.
     */
    fun countInRange(from: Long, toInclusive: Long): Int =
        events.count { epochDayOf(it) in from..toInclusive }

    fun costOn(day: Long): Double = countOn(day) * unitPrice

    fun costInRange(from: Long, toInclusive: Long): Double =
        countInRange(from, toInclusive) * unitPrice

    /**
     * Null when no events are logged.
     */
    fun lastEvent(): Long? = events.maxOrNull()

    /** The latest event strictly before [ms], or null if there is none. */
    fun lastEventBefore(ms: Long): Long? =
        events.filter { it < ms }.maxOrNull()

    /** All epoch days with at least one event. */
    val activeDays: Set<Long>
        get() = events.map { epochDayOf(it) }.toHashSet()

    /** The distinct days with at least one event inside
     *  [from]..[toInclusive], most recent first. */
    fun daysInRange(from: Long, toInclusive: Long): List<Long> =
        events.mapNotNull { ts ->
            val day = epochDayOf(ts)
            // Filtering by epoch day, not timestamp, keeps every event within the boundary days.
            day.takeIf { it in from..toInclusive }
        }.distinct().sortedDescending()

    /** The raw event timestamps on [day], ascending. */
    fun timesOn(day: Long): List<Long> =
        events.filter { epochDayOf(it) == day }.sorted()
}
