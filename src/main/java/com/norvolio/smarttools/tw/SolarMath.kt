/*
 * Computes sunrise and sunset as local minutes of day from latitude, longitude and date, with no
 * network access. sunTimes calls the private sunTimesCalc once for rising and once for setting,
 * and each call returns UTC hours. It then shifts both results by the zone's offset at the start
 * of the date. If either call finds no crossing, the whole result is null.
 */
package com.norvolio.smarttools.tw

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

// Sunrise/sunset approximation. No network, local-only.
// Returns LOCAL minutes-of-day (wrapped to 0..1439) for the given date, using the zone's
// UTC offset at the start of that date; null when the sun never rises/sets that day
// (polar conditions).
object SolarMath {

    fun sunTimes(
        lat: Double,
        lng: Double,
        date: LocalDate,
        zone: ZoneId
    ): Pair<Int, Int>? {
        val dayOfYear = date.dayOfYear
        val rise = sunTimesCalc(lng, dayOfYear, 90.833, lat, rising = true)
            ?: return null
        val set = sunTimesCalc(lng, dayOfYear, 90.833, lat, rising = false)
            ?: return null
        // A single offset serves the whole date, so a daylight-saving change later that day is not
        // reflected in either time.
        val offsetMin = zone.rules.getOffset(date.atStartOfDay(zone).toInstant())
            .totalSeconds / 60
        fun toLocal(utcHours: Double): Int {
            // toInt truncates toward zero, so fractional minutes are dropped.
            val minutes = (utcHours * 60).toInt()
            // The double modulo keeps negative sums in range: 30 minutes UTC with offset -60 gives
            // -30, which becomes 1410.
            return ((minutes + offsetMin) % 1440 + 1440) % 1440
        }
        return toLocal(rise) to toLocal(set)
    }

    // Returns UTC hours (0..24).
    private fun sunTimesCalc(
        lng: Double,
        dayOfYear: Int,
        zenith: Double,
        lat: Double,
        rising: Boolean
    ): Double? {
        val lngHour = lng / 15.0
        val t = dayOfYear + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
        val meanAnom = (0.9856 * t) - 3.289
        var sunTrue = meanAnom +
                (1.916 * sin(degToRad(meanAnom))) +
                (0.020 * sin(degToRad(2 * meanAnom))) + 282.634
        sunTrue = ((sunTrue % 360.0) + 360.0) % 360.0

        var ra = radToDeg(atan(0.91764 * tan(degToRad(sunTrue))))
        ra = ((ra % 360.0) + 360.0) % 360.0
        val lQuadrant = floor(sunTrue / 90.0) * 90.0
        val raQuadrant = floor(ra / 90.0) * 90.0
        // Moves ra into the same 90-degree quadrant as sunTrue, because atan only returns values
        // between -90 and 90 degrees, then converts degrees to hours.
        ra = (ra + (lQuadrant - raQuadrant)) / 15.0

        val sinDec = 0.39782 * sin(degToRad(sunTrue))
        val cosDec = cos(asin(sinDec))
        val cosHA = (cos(degToRad(zenith)) -
                sinDec * sin(degToRad(lat))) /
                (cosDec * cos(degToRad(lat)))
        if (cosHA > 1.0 || cosHA < -1.0) return null   // sun never reaches this zenith

        // For rising, the hour angle is 360 minus acos, so rise and set fall on opposite sides of
        // the meridian.
        val ha = if (rising) 360.0 - radToDeg(acos(cosHA)) else radToDeg(acos(cosHA))
        val localMeanTime = (ha / 15.0) + ra - (0.06571 * t) - 6.622
        // Uses the same double modulo as toLocal, wrapping the result into 0 until 24.
        val utc = ((localMeanTime - lngHour) % 24.0 + 24.0) % 24.0
        return utc
    }

    private fun degToRad(d: Double) = Math.toRadians(d)
    private fun radToDeg(r: Double) = Math.toDegrees(r)
}
