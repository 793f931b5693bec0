/*
 * Tests Units.convert through the convert helper. The helper looks up the category by name and
 * both units by symbol with single, so a missing or duplicated name or symbol fails the test
 * instead of converting.
 */
package com.norvolio.smarttools.calc

import org.junit.Assert.assertEquals
import org.junit.Test

/** Conversions through the table; km → m and °C ⇄ °F are in tools/UnitActivityTest. */
class UnitsTest {

    private fun convert(category: String, from: String, to: String, value: Double): Double {
        val cat = Units.categories.single { it.name == category }
        return Units.convert(cat, cat.units.single { it.symbol == from }, cat.units.single { it.symbol == to }, value)
    }

    @Test
    fun temperatureGoesThroughCelsiusFromAndToKelvin() {
        // 212 °F is 100 °C, 373.15 K; 0 K is −273.15 °C.
        assertEquals(373.15, convert("Temp", "°F", "K", 212.0), 1e-9)
        assertEquals(-273.15, convert("Temp", "K", "°C", 0.0), 1e-9)
    }

    @Test
    fun tableFactorsMatchTheDefinedEquivalences() {
        assertEquals(5280.0, convert("Length", "mi", "ft", 1.0), 1e-9)
        assertEquals(2.20462, convert("Weight", "kg", "lb", 1.0), 1e-5)
        assertEquals(2.47105, convert("Area", "ha", "ac", 1.0), 1e-5)
        assertEquals(4.0, convert("Volume", "gal", "qt", 1.0), 1e-5)
        // 365.2425 is the mean Gregorian year, so a year taken as 365 days would fail at this
        // tolerance.
        assertEquals(365.2425, convert("Time", "yr", "d", 1.0), 1e-9)
        assertEquals(1.852, convert("Speed", "kn", "km/h", 1.0), 1e-5)
    }
}
