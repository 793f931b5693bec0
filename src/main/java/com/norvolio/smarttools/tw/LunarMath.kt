/*
 * Estimates the moon's phase from epoch milliseconds using a mean synodic month, so results are
 * approximate. The age method gives days since the last new moon, and the other methods either
 * take that age or call age themselves.
 */
package com.norvolio.smarttools.tw

import kotlin.math.PI
import kotlin.math.cos

object LunarMath {
    // Reference new moon: 2000-01-06 18:14 UTC
    private const val REF_NEW_MOON = 947182440000L
    private const val SYNODIC = 29.530588853
    private const val DAY_MS = 86_400_000.0

    fun age(nowMillis: Long): Double {
        val days = (nowMillis - REF_NEW_MOON) / DAY_MS
        // Kotlin's % keeps the sign of the dividend, so for times before the reference the second
        // add-and-modulo step lifts the result into the range 0 up to SYNODIC.
        return ((days % SYNODIC) + SYNODIC) % SYNODIC
    }

    fun illumination(ageDays: Double): Double = (1 - cos(2 * PI * ageDays / SYNODIC)) / 2

    fun phaseName(ageDays: Double): String {
        val f = ageDays / SYNODIC
        return when {
            f < 0.02 || f > 0.98 -> "New Moon"
            f < 0.23 -> "Waxing Crescent"
            f < 0.27 -> "First Quarter"
            f < 0.48 -> "Waxing Gibbous"
            f < 0.52 -> "Full Moon"
            f < 0.73 -> "Waning Gibbous"
            f < 0.77 -> "Last Quarter"
            else -> "Waning Crescent"
        }
    }

    fun nextFullMoon(nowMillis: Long): Long {
        val a = age(nowMillis)
        val daysToFull = ((SYNODIC / 2 - a) + SYNODIC) % SYNODIC
        return nowMillis + (daysToFull * DAY_MS).toLong()
    }

    fun waxing(ageDays: Double): Boolean = ageDays < SYNODIC / 2
}
