package com.norvolio.smarttools.tw

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Working days = calendar days minus non-work days minus holidays falling on work days.
object WorkingDaysMath {

    data class WorkResult(
        val calendarDays: Long,   // inclusive day span
        val weekendDays: Long,    // non-work days in the span
        val holidayCount: Int,    // holidays in the span falling on work days
        val netWorkDays: Long     // work days in the span that are not holidays
    )

    fun compute(
        start: LocalDate,
        end: LocalDate,
        workDays: Set<DayOfWeek> = MON_FRI,
        holidays: Set<LocalDate> = emptySet()
    ): WorkResult {
        /**
         * The order of start and end does not matter. plusDays(1) makes the end day count, so
         * start == end gives calendarDays 1.
         */
        val from = minOf(start, end)
        val until = maxOf(start, end).plusDays(1)

        val calendarDays = ChronoUnit.DAYS.between(from, until)
        val netWorkDays = businessDaysBetween(from, until, workDays, holidays)
        val holidayCount = holidays.count {
            !it.isBefore(from) && it.isBefore(until) && it.dayOfWeek in workDays
        }
        /**
         * Holidays are left out here, so calendarDays = weekendDays + holidayCount + netWorkDays.
         */
        val weekendDays = calendarDays - businessDaysBetween(from, until, workDays, emptySet())

        return WorkResult(calendarDays, weekendDays, holidayCount, netWorkDays)
    }
}
