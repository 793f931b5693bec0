package com.norvolio.smarttools.nav

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure geodesy helpers. All methods are side-effect free. */
object GeoMath {

    private const val EARTH_R: Double = 6_371_008.8 // mean Earth radius, meters
    private const val M_PER_MILE = 1_609.344
    private const val FT_PER_M = 3.28084
    private const val SQM_PER_HA = 10_000.0
    private const val SQM_PER_ACRE = 4046.8564224

    private fun rad(d: Double): Double = Math.toRadians(d)
    private fun deg(r: Double): Double = Math.toDegrees(r)

    /** Bearing from [a] to [b] in degrees, 0..360 (0 = North). */
    fun bearing(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = rad(a.lat)
        val lat2 = rad(b.lat)
        val dLon = rad(b.lng - a.lng)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns -180..180; adding 360 and taking % 360 maps it into 0 until 360, so -90
        // becomes 270.
        return (deg(atan2(y, x)) + 360.0) % 360.0
    }

    /** 16-point compass string for a bearing. */
    fun cardinal(deg: Double): String {
        val pts = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // Double % keeps the sign of the dividend, so -30 becomes 330 here.
        val normalized = ((deg % 360.0) + 360.0) % 360.0
        // Each point owns a 22.5 degree sector centred on it; +0.5 rounds to the nearest point,
        // and % 16 folds 354 (index 16) back to N.
        val idx = ((normalized / 22.5) + 0.5).toInt() % 16
        return pts[idx]
    }

    /** Great-circle (haversine) distance in meters. */
    fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
        val dLat = rad(b.lat - a.lat)
        val dLon = rad(b.lng - a.lng)
        val lat1 = rad(a.lat)
        val lat2 = rad(b.lat)
        // Rounding can push h just outside 0..1, and asin would then return NaN; the clamp
        // prevents that.
        val h = sin(dLat / 2.0).let { s1 ->
            sin(dLon / 2.0).let { s2 ->
                s1 * s1 + cos(lat1) * cos(lat2) * s2 * s2
            }
        }.coerceIn(0.0, 1.0)
        return 2.0 * EARTH_R * asin(sqrt(h))
    }

    /** Format a length in meters for display in the chosen unit. */
    fun formatDistance(meters: Double, unit: DistanceUnit): String = when (unit) {
        // Below 1000 m this shows whole grouped meters, e.g. 1500 m shows as 1.50 km; separators
        // follow the default locale.
        DistanceUnit.METRIC -> if (meters < 1000.0) "${meters.roundToInt()
            .let { "%,d".format(it) }} m" else "%.2f km".format(meters / 1000.0)
        DistanceUnit.IMPERIAL -> {
            val feet = meters * FT_PER_M
            if (feet < 1000.0) "${feet.roundToInt().let { "%,d".format(it) }} ft"
            else "%.2f mi".format(meters / M_PER_MILE)
        }
    }

    /** Format an area in square meters for display in the chosen unit. */
    fun formatArea(sqM: Double, unit: AreaUnit): String = when (unit) {
        AreaUnit.SQ_METERS -> "${sqM.roundToInt().let { "%,d".format(it) }} m\u00B2"
        AreaUnit.SQ_KM -> "%.3f km\u00B2".format(sqM / 1_000_000.0)
        AreaUnit.HECTARES -> "%.2f ha".format(sqM / SQM_PER_HA)
        AreaUnit.ACRES -> "%.2f ac".format(sqM / SQM_PER_ACRE)
    }

    /** Sum of consecutive segment distances (open polyline), meters. */
    fun pathLength(points: List<GeoPoint>): Double {
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 0 until points.size - 1) {
            total += distanceMeters(points[i], points[i + 1])
        }
        return total
    }

    /** Closed perimeter: path length plus the closing edge back to the start. */
    fun perimeter(points: List<GeoPoint>): Double {
        // Fewer than three points enclose nothing, so no closing edge is added.
        if (points.size < 3) return pathLength(points)
        return pathLength(points) + distanceMeters(points.last(), points.first())
    }

    /**
     * Polygon surface area in square meters using a spherical
     * approximation.
     */
    fun polygonAreaSqM(points: List<GeoPoint>): Double {
        if (points.size < 3) return 0.0
        var sum = 0.0
        for (i in points.indices) {
            val p1 = points[i]
            // The index wraps to 0 so the last vertex closes the ring back to the first.
            val p2 = points[(i + 1) % points.size]
            val lat1 = rad(p1.lat)
            val lat2 = rad(p2.lat)
            val dLon = rad(p2.lng - p1.lng)
            sum += dLon * (2.0 + sin(lat1) + sin(lat2))
        }
        // abs makes the result the same for clockwise and counter-clockwise vertex order.
        val area = abs(sum * EARTH_R * EARTH_R / 2.0)
        return area
    }
}
