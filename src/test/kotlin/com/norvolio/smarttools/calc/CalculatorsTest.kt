package com.norvolio.smarttools.calc

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The branches of the formulas that the screen tests (tools/…ActivityTest) don't reach; those
 * already check the main path of each with hand-worked figures.
 */
class CalculatorsTest {

    @Test
    fun amortizeWithoutInterestSplitsThePrincipalEvenly() {
        assertEquals(Calculators.AmortResult(100.0, 1200.0, 0.0, 1200.0), Calculators.amortize(1200.0, 0.0, 12))
    }

    @Test
    fun amortizeOverATermTooLongForThePowerPaysTheMonthlyInterest() {
        // 1.01^100000 overflows a double; the instalment then tends to 1000 × 1% = 10.
        assertEquals(Calculators.AmortResult(10.0, 1000.0, 999_000.0, 1_000_000.0), Calculators.amortize(1000.0, 12.0, 100_000))
    }

    @Test
    fun sipWithoutReturnIsWhatWasPaidIn() {
        assertEquals(Calculators.SipResult(24_000.0, 0.0, 24_000.0), Calculators.sip(1000.0, 0.0, 2))
    }

    @Test
    fun percentChangeDownwardsAndPartOfAWhole() {
        assertEquals(-25.0, Calculators.percentChange(80.0, 60.0), 1e-9)
        assertEquals(25.0, Calculators.percentIsWhatOf(30.0, 120.0), 1e-9)
    }

    @Test
    fun bmiOnACategoryBoundaryIsTheHigherCategory() {
        // 100 kg at 2 m is exactly 25.
        assertEquals(Calculators.BmiCategory.OVERWEIGHT, Calculators.bmi(200.0, 100.0).category)
        assertEquals(Calculators.BmiCategory.NORMAL, Calculators.bmi(100.0, 18.5).category)
    }

    @Test
    fun leapDayBirthdayFallsOn29FebruaryInTheNextLeapYear() {
        val age = Calculators.age(LocalDate.of(2000, 2, 29), LocalDate.of(2023, 3, 1))
        assertEquals(23, age.years)
        assertEquals(LocalDate.of(2024, 2, 29), age.nextBirthday)
        // 1 March 2023 to 1 March 2024 spans 29 February: 366 days, one day less.
        assertEquals(365L, age.daysToNextBirthday)
        assertEquals("Thursday", age.nextBirthdayWeekday)
    }
}
