package com.norvolio.smarttools.tw

import java.time.DayOfWeek
import java.time.LocalDate

// Whole days counted from from up to (not incl.) endExclusive that land on a work day
// and are not a holiday.
fun businessDaysBetween(
    from: LocalDate,
    endExclusive: LocalDate,
    workDays: Set<DayOfWeek> = MON_FRI,
    holidays: Set<LocalDate> = emptySet()
): Long {
    // A start on or after the end gives 0. The loop runs once per day of the span.
    if (!from.isBefore(endExclusive)) return 0
    var n = 0L
    var d = from
    while (d.isBefore(endExclusive)) {
        // A holiday that falls on a non-work day does not lower the count.
        if (d.dayOfWeek in workDays && d !in holidays) n++
        d = d.plusDays(1)
    }
    return n
}

val MON_FRI = setOf(
    DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
    DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
)
