package com.norvolio.smarttools.we

import kotlin.math.pow

/** Pressure arithmetic for the barometer and altimeter readings. */
object BaroMath {

    /** Standard sea-level pressure; with no local reference this is the best the sensor alone can do. */
    const val SEA_LEVEL_HPA = 1013.25

    /**
     * Altitude in metres for a pressure in hPa, by the international barometric formula of the
     * standard atmosphere. Weather moves the result by tens of metres, so callers show it as "~".
     */
    fun altitude(pressureHpa: Float, seaLevelHpa: Double = SEA_LEVEL_HPA): Double =
        44330.0 * (1.0 - (pressureHpa / seaLevelHpa).pow(1.0 / 5.255))
}
