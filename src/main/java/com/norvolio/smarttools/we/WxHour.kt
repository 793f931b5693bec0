/*
 * One hourly forecast slot: label, Celsius temperature, code, and current-hour flag.
 */
package com.norvolio.smarttools.we

data class WxHour(
    val label: String,
    val tempC: Double,
    val code: Int,
    val isNow: Boolean
)
