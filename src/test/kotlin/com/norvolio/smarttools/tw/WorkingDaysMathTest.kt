/*
 * Checks WorkingDaysMath.compute on a year-end range. Calendar days are counted with both ends
 * included, and weekend days follow the given work week. A holiday is subtracted only when it
 * falls on a work day. Swapping the start and end dates must give an identical result.
 */
package com.norvolio.smarttools.tw

import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkingDaysMathTest {

    private val monday = LocalDate.of(2024, 12, 23)
    private val friday = LocalDate.of(2025, 1, 3)

    @Test
    fun holidaysOnWorkDaysComeOffAndOnesOnTheWeekendDoNot() {
        // Christmas and New Year fall on Wednesdays; 28 December is a Saturday.
        val holidays = setOf(LocalDate.of(2024, 12, 25), LocalDate.of(2025, 1, 1), LocalDate.of(2024, 12, 28))
        // 23 Dec to 3 Jan is 12 days. Taking away Sat 28, Sun 29 and the two Wednesday holidays
        // leaves 8.
        val result = WorkingDaysMath.compute(monday, friday, MON_FRI, holidays)
        assertEquals(WorkingDaysMath.WorkResult(calendarDays = 12, weekendDays = 2, holidayCount = 2, netWorkDays = 8), result)
        assertEquals(result, WorkingDaysMath.compute(friday, monday, MON_FRI, holidays))
    }

    @Test
    fun theEndDayCounts() {
        // With only the dates passed, a single Monday is one calendar day and one work day.
        assertEquals(WorkingDaysMath.WorkResult(1, 0, 0, 1), WorkingDaysMath.compute(monday, monday))
    }

    @Test
    fun aSundayToThursdayWeekWorksSundays() {
        val sundayToThursday = setOf(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY)
        // Saturday 21 and Sunday 22 December.
        assertEquals(
            WorkingDaysMath.WorkResult(calendarDays = 2, weekendDays = 1, holidayCount = 0, netWorkDays = 1),
            WorkingDaysMath.compute(LocalDate.of(2024, 12, 21), LocalDate.of(2024, 12, 22), sundayToThursday),
        )
    }
}
