package com.norvolio.smarttools.tw

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class DateMathTest {

    private val newYear = LocalDate.of(2024, 1, 1)   // a Monday
    private val march = LocalDate.of(2024, 3, 1)     // a Friday, after a leap February

    @Test
    fun spanCountsDaysWeeksMonthsAndWeekdays() {
        // 31 + 29 = 60 days: 8 weeks and Mon–Thu, so 40 + 4 weekdays and 16 weekend days.
        assertEquals(
            DateMath.DateDiff(
                total = 60, includingEnd = 61, weeks = 8, weeksRemDays = 4, months = 60 / 30.4375,
                businessDays = 44, weekendDays = 16, years = 0, monthsPart = 2, daysPart = 0,
                totalHours = 1440, totalMinutes = 86400,
            ),
            DateMath.diff(newYear, march),
        )
    }

    @Test
    fun includingTheEndCountsTheLastDayEverywhere() {
        val diff = DateMath.diff(newYear, march, includeEnd = true)
        // Friday 1 March is the 61st day and the 45th weekday; the period becomes 2 months 1 day.
        assertEquals(listOf(61L, 45L, 16L, 8L, 5L), listOf(diff.total, diff.businessDays, diff.weekendDays, diff.weeks, diff.weeksRemDays))
        assertEquals(listOf(0, 2, 1), listOf(diff.years, diff.monthsPart, diff.daysPart))
    }

    @Test
    fun endBeforeStartGivesTheSameSpan() {
        assertEquals(DateMath.diff(newYear, march), DateMath.diff(march, newYear))
    }
}
