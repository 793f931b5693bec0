package com.norvolio.smarttools.tw

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Expected times are the almanac's (NOAA) for the summer solstice, in local minutes of the day;
 * the approximation may miss them by a minute or two.
 */
class SolarMathTest {

    private val solstice = LocalDate.of(2024, 6, 21)

    private fun assertNear(expected: Pair<Int, Int>, actual: Pair<Int, Int>?) {
        assertTrue("$actual", actual != null && abs(actual.first - expected.first) <= 2 && abs(actual.second - expected.second) <= 2)
    }

    @Test
    fun londonInSummerTimeRisesAt0443AndSetsAt2121() {
        assertNear(4 * 60 + 43 to 21 * 60 + 21, SolarMath.sunTimes(51.5074, -0.1278, solstice, ZoneId.of("Europe/London")))
    }

    @Test
    fun tokyoSunriseBeforeUtcMidnightWrapsIntoTheLocalMorning() {
        // 04:25 in Tokyo is 19:25 UTC of the day before.
        assertNear(4 * 60 + 25 to 19 * 60, SolarMath.sunTimes(35.6762, 139.6503, solstice, ZoneId.of("Asia/Tokyo")))
    }

    @Test
    fun midnightSunHasNoSunrise() {
        assertNull(SolarMath.sunTimes(69.6492, 18.9553, solstice, ZoneId.of("Europe/Oslo")))
    }
}
