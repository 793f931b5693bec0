/*
 * Converts metric base values into the unit chosen for each quantity and formats them for display.
 * Each getter reads a per-quantity key from Prefs and, when no enum entry has that key, falls back
 * to the seed for the stored unitSystem. Each formatter resolves the unit through its getter,
 * converts with the enum's from method, then rounds. applySystem writes unitSystem and all six
 * keys together, so afterwards every getter resolves from a stored key.
 */
package com.norvolio.smarttools.data

import android.content.Context
import java.util.Locale
import kotlin.math.roundToInt

/** Per-value unit system. Metric is the base storage; every conversion
 *  funnels through these so the whole app is consistent. Defaults to
 *  imperial for US / Liberia / Myanmar, metric everywhere else. */
object AppUnits {

    // --- Enums ---------------------------------------------------------
    enum class Temp(val key: String, val symbol: String) {
        /**
         * toC inverts fromC, so a value entered in the active unit can be stored back as Celsius;
         * for example, fromC(20.0) on F gives 20 * 9 / 5 + 32 = 68.
         */
        C("c", "°C"), F("f", "°F");
        fun fromC(c: Double) = if (this == C) c else c * 9.0 / 5.0 + 32.0
        fun toC(v: Double)   = if (this == C) v else (v - 32.0) * 5.0 / 9.0
    }

    enum class Speed(val key: String, val symbol: String) {
        KMH("kmh", "km/h"), MPH("mph", "mph");
        fun fromKmh(kmh: Double) = if (this == KMH) kmh else kmh * 0.621371
        /**
         * Converts m/s directly rather than through fromKmh; 10 m/s gives 36 km/h or about 22.37
         * mph.
         */
        fun fromMs(ms: Double)   = ms * if (this == KMH) 3.6 else 2.236936
    }

    enum class Volume(val key: String, val symbol: String) {
        ML("ml", "ml"), OZ("oz", "fl oz");
        /**
         * For OZ, 500 ml converts to 500 / 29.5735, about 16.9 fl oz, and toMl reverses it.
         */
        fun fromMl(ml: Double) = if (this == ML) ml else ml / 29.5735
        fun toMl(v: Double)    = if (this == ML) v  else v * 29.5735
    }

    enum class Weight(val key: String, val symbol: String) {
        KG("kg", "kg"), LB("lb", "lb");
        /**
         * For LB, 10 kg converts to 10 / 0.453592, about 22.05 lb.
         */
        fun fromKg(kg: Double) = if (this == KG) kg else kg / 0.453592
        fun toKg(v: Double)    = if (this == KG) v  else v * 0.453592
    }

    enum class Length(val key: String, val symbol: String) {
        CM("cm", "cm"), FT_IN("ftin", "ft");
        /**
         * For FT_IN this returns total inches (cm / 2.54); formatHeightCm does its own split into
         * feet and inches.
         */
        fun fromCm(cm: Double) = if (this == CM) cm else cm / 2.54
        fun toCm(v: Double)    = if (this == CM) v  else v * 2.54
    }

    enum class Distance(val key: String, val symbol: String) {
        KM("km", "km"), MI("mi", "mi");
        /**
         * Divides by metres per unit: 5000 m gives 5.0 km or about 3.11 mi.
         */
        fun fromM(m: Double) = m / (if (this == KM) 1000.0 else 1609.344)
    }

    private val imperialCountries = setOf("US", "LR", "MM")

    /**
     * Only the exact string "imperial" seeds imperial units; "metric", empty or any other value
     * seeds metric, and unlike the country check this comparison is case-sensitive.
     */
    private fun seedTemp(s: String)     = if (s == "imperial") Temp.F else Temp.C
    private fun seedSpeed(s: String)    = if (s == "imperial") Speed.MPH else Speed.KMH
    private fun seedVolume(s: String)   = if (s == "imperial") Volume.OZ else Volume.ML
    private fun seedWeight(s: String)   = if (s == "imperial") Weight.LB else Weight.KG
    private fun seedLength(s: String)   = if (s == "imperial") Length.FT_IN else Length.CM
    private fun seedDistance(s: String) = if (s == "imperial") Distance.MI else Distance.KM

    /** Picks the unit system ("imperial" or "metric") for a country code. */
    fun seedSystemFor(country: String): String =
        if (country.uppercase() in imperialCountries) "imperial" else "metric"

    // --- Getters (read the active units, falling back to the system's seed) ---
    fun temp(c: Context)     = Temp.entries.find { it.key == Prefs.get(c).unitTemp } ?: seedTemp(Prefs.get(c).unitSystem)
    /**
     * As with temp, an empty or unrecognised stored key falls back to the seed, so changing
     * unitSystem alone only affects quantities whose key matches no entry.
     */
    fun speed(c: Context)    = Speed.entries.find { it.key == Prefs.get(c).unitSpeed } ?: seedSpeed(Prefs.get(c).unitSystem)
    fun volume(c: Context)   = Volume.entries.find { it.key == Prefs.get(c).unitVolume } ?: seedVolume(Prefs.get(c).unitSystem)
    fun weight(c: Context)   = Weight.entries.find { it.key == Prefs.get(c).unitWeight } ?: seedWeight(Prefs.get(c).unitSystem)
    fun length(c: Context)   = Length.entries.find { it.key == Prefs.get(c).unitLength } ?: seedLength(Prefs.get(c).unitSystem)
    fun distance(c: Context) = Distance.entries.find { it.key == Prefs.get(c).unitDistance } ?: seedDistance(Prefs.get(c).unitSystem)

    /**
     * Altitude follows the height unit, not the distance unit.
     */
    fun feetForAltitude(c: Context) = length(c) == Length.FT_IN

    // --- Formatters ----------------------------------------------------
    private fun num(v: Double, decimals: Int): String =
        if (decimals <= 0) v.roundToInt().toString()
        else String.format(Locale.US, "%.${decimals}f", v)

    /**
     * With decimals of 0 or less the value is rounded to a whole number; otherwise it is formatted
     * with Locale.US so the separator is always a dot. A temperature of 21.6 °C shown in F is
     * 70.88, which becomes "71°F", with no space before the symbol.
     */
    fun formatTempC(c: Context, celsius: Double, decimals: Int = 0): String {
        val t = temp(c); return num(t.fromC(celsius), decimals) + t.symbol
    }
    fun formatSpeedMs(c: Context, ms: Double, decimals: Int = 1): String {
        val s = speed(c); return "${num(s.fromMs(ms), decimals)} ${s.symbol}"
    }
    fun formatMl(c: Context, ml: Double, decimals: Int = 0): String {
        val v = volume(c); return "${num(v.fromMl(ml), decimals)} ${v.symbol}"
    }
    fun formatKg(c: Context, kg: Double, decimals: Int = 1): String {
        val w = weight(c); return "${num(w.fromKg(kg), decimals)} ${w.symbol}"
    }
    fun formatDistanceM(c: Context, meters: Double, decimals: Int = 2): String {
        val d = distance(c); return "${num(d.fromM(meters), decimals)} ${d.symbol}"
    }
    fun formatHeightCm(c: Context, cm: Double): String = when (length(c)) {
        Length.CM -> "${cm.roundToInt()} cm"
        Length.FT_IN -> {
            // Rounds to whole inches before splitting, so 180 cm becomes 70.87, then 71, then 5'
            // 11", and never shows 12 inches.
            val totalIn = (cm / 2.54).roundToInt()
            "${totalIn / 12}' ${totalIn % 12}\""
        }
    }

    // --- Reset helper --------------------------------------------------
    /** Apply a full system at once, overwriting every per-value unit. */
    fun applySystem(c: Context, system: String) {
        val p = Prefs.get(c)
        // The system string is stored as given, while every per-value key comes from its seed.
        p.unitSystem = system
        p.unitTemp = seedTemp(system).key
        p.unitSpeed = seedSpeed(system).key
        p.unitVolume = seedVolume(system).key
        p.unitWeight = seedWeight(system).key
        p.unitLength = seedLength(system).key
        p.unitDistance = seedDistance(system).key
    }
}
