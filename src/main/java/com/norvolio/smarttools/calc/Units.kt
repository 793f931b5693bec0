/*
 * Converts a number between two units of the same measurement category. Each category's factors
 * share one base unit: metre, kilogram, square metre, litre, second or metre per second. Callers
 * take a Category from categories and pass two of its units to convert, which picks the arithmetic
 * from the category's temperature flag.
 */
package com.norvolio.smarttools.calc

/**
 * Unit conversion engine. Each unit stores a factor to the category's base unit;
 * conversion = value * fromFactor / toFactor. Temperature is handled specially.
 */
object Units {

    /**
     * toBase is how many base units one of this unit equals, so Mile at 1609.344 means one mile is
     * 1609.344 metres.
     */
    data class Unit(val name: String, val symbol: String, val toBase: Double)

    /**
     * When isTemperature is set, convert ignores every toBase factor and works from unit symbols,
     * which is why the temperature units all carry 1.0.
     */
    data class Category(val name: String, val units: List<Unit>, val isTemperature: Boolean = false)

    val categories: List<Category> = listOf(
        Category("Length", listOf(
            Unit("Kilometre", "km", 1000.0), Unit("Metre", "m", 1.0),
            Unit("Centimetre", "cm", 0.01), Unit("Millimetre", "mm", 0.001),
            Unit("Mile", "mi", 1609.344), Unit("Yard", "yd", 0.9144),
            Unit("Foot", "ft", 0.3048), Unit("Inch", "in", 0.0254)
        )),
        Category("Weight", listOf(
            Unit("Tonne", "t", 1000.0), Unit("Kilogram", "kg", 1.0),
            Unit("Gram", "g", 0.001), Unit("Milligram", "mg", 1e-6),
            Unit("Pound", "lb", 0.453592), Unit("Ounce", "oz", 0.0283495)
        )),
        Category("Area", listOf(
            Unit("Square km", "km\u00B2", 1e6), Unit("Square metre", "m\u00B2", 1.0),
            Unit("Square foot", "ft\u00B2", 0.092903), Unit("Acre", "ac", 4046.86),
            Unit("Hectare", "ha", 10000.0)
        )),
        Category("Volume", listOf(
            Unit("Litre", "L", 1.0), Unit("Millilitre", "mL", 0.001),
            Unit("Cubic metre", "m\u00B3", 1000.0), Unit("US gallon", "gal", 3.78541),
            Unit("US quart", "qt", 0.946353), Unit("Cup", "cup", 0.24)
        )),
        Category("Temp", listOf(
            Unit("Celsius", "\u00B0C", 1.0), Unit("Fahrenheit", "\u00B0F", 1.0),
            Unit("Kelvin", "K", 1.0)
        ), isTemperature = true),
        Category("Time", listOf(
            Unit("Millisecond", "ms", 0.001), Unit("Second", "s", 1.0),
            Unit("Minute", "min", 60.0), Unit("Hour", "h", 3600.0),
            Unit("Day", "d", 86400.0), Unit("Week", "wk", 604800.0),
            Unit("Month", "mo", 2629746.0), Unit("Year", "yr", 31556952.0)
        )),
        Category("Speed", listOf(
            Unit("km / hour", "km/h", 0.277778), Unit("metre / sec", "m/s", 1.0),
            Unit("miles / hour", "mph", 0.44704), Unit("Knot", "kn", 0.514444),
            Unit("foot / sec", "ft/s", 0.3048)
        ))
    )

    /** Convert [value] from unit [from] to unit [to] within [category]. */
    fun convert(category: Category, from: Unit, to: Unit, value: Double): Double {
        if (!category.isTemperature) {
            // Example: 5 miles to kilometres is 5 * 1609.344 / 1000 = 8.04672; a value of zero
            // always converts to zero.
            return value * from.toBase / to.toBase
        }
        // Temperature: convert to Celsius, then to target.
        val celsius = when (from.symbol) {
            "\u00B0F" -> (value - 32) * 5.0 / 9.0
            "K" -> value - 273.15
            else -> value // \u00B0C
        }
        // Symbols are matched exactly, and any symbol other than °F or K counts as Celsius.
        // Example: 212 °F becomes (212 - 32) * 5 / 9 = 100 °C, which becomes 373.15 K.
        return when (to.symbol) {
            "\u00B0F" -> celsius * 9.0 / 5.0 + 32
            "K" -> celsius + 273.15
            else -> celsius
        }
    }
}
