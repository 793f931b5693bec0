package com.norvolio.smarttools.we

/** Current conditions as of the fetch time. */
data class WxCurrent(
    val tempC: Double,
    val feelsC: Double,
    val code: Int,
    val windKmh: Double,
    val windDir: Int,
    val humidity: Int,
    val uv: Double,
    val visibilityKm: Double,
    val hiC: Double,          // today's high
    val loC: Double,          // today's low
)
