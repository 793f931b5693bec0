/*
 * Describes one named brightness rule with a time range, target percent, days, fade and enabled
 * flag.
 */
package com.norvolio.smarttools.dn

data class BrightnessSchedule(
    val id: Long,
    val name: String,
    val fromMinutes: Int,
    val toMinutes: Int,
    val brightnessPct: Int,
    val days: Set<Int>,
    val fadeTransition: Boolean,
    val enabled: Boolean,
)
