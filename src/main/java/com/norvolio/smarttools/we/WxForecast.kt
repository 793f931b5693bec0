package com.norvolio.smarttools.we

/**
 * Fields after fromCache default to empty, null or 0.0, so a forecast builds without humidity, UV
 * or sunset data.
 */
data class WxForecast(
    val lat: Double,
    val lng: Double,
    val current: WxCurrent,
    val hours: List<WxHour>,
    val days: List<WxDay>,
    val updatedAtMillis: Long,
    val fromCache: Boolean,
    // Hourly relative-humidity values.
    val humidity24: List<Int> = emptyList(),
    // (ISO time, UV index) points.
    val uvHours: List<Pair<String, Double>> = emptyList(),
    // ISO time of sunset.
    val sunset: String? = null,
    // Time and value of the day's peak UV.
    val uvPeakIso: String? = null,
    val uvPeakValue: Double = 0.0,
)
