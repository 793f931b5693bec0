package com.norvolio.smarttools.tw

import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit

/** Date <-> date math, expressed in several useful units at once. */
object DateMath {

    data class DateDiff(
        val total: Long,
        val includingEnd: Long,   // inclusive days
        val weeks: Long,
        val weeksRemDays: Long,
        val months: Double,
        val businessDays: Long,
        val weekendDays: Long,
        val years: Int,
        val monthsPart: Int,
        val daysPart: Int,
        val totalHours: Long,
        val totalMinutes: Long
    )

    /**
     * Difference between [a] and [b] in several units. When [includeEnd] is
     * true the end date itself is counted (inclusive).
     */
    fun diff(a: LocalDate, b: LocalDate, includeEnd: Boolean = false): DateDiff {
        /**
         * Arguments are ordered first, so swapping a and b gives the same, never negative, result.
         */
        val start = if (a <= b) a else b
        val last = if (a >= b) a else b
        /**
         * One extra day makes total, business days and the period count the last date: Jan 1 to
         * Jan 10 gives 9, or 10 inclusive.
         */
        val end = if (includeEnd) last.plusDays(1) else last
        val total = ChronoUnit.DAYS.between(start, end)
        val business = businessDaysBetween(start, end)
        val p = Period.between(start, end)
        /**
         * includingEnd is inclusive whatever includeEnd is; months uses the mean month, 365.25 /
         * 12 days.
         */
        return DateDiff(total, ChronoUnit.DAYS.between(start, last) + 1, total / 7, total % 7,
            total / 30.4375, business, total - business,
            p.years, p.months, p.days, total * 24, total * 1440)
    }
}
