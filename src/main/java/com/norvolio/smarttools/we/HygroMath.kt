package com.norvolio.smarttools.we

import kotlin.math.exp
import kotlin.math.ln

/** Moisture arithmetic for the humidity meter, from air temperature and relative humidity. */
object HygroMath {

    // Magnus coefficients over water (Alduchov and Eskridge), good to about 0.4 °C from -40 to 50 °C.
    private const val A = 17.625
    private const val B = 243.04

    /** Dew point in °C. Humidity is clamped above zero because the logarithm of 0 % has no value. */
    fun dewPointC(tempC: Double, rhPct: Double): Double {
        val gamma = ln(rhPct.coerceIn(0.1, 100.0) / 100.0) + A * tempC / (B + tempC)
        return B * gamma / (A - gamma)
    }

    /** Water vapour in the air in g/m³, from the vapour pressure and the ideal gas law for water. */
    fun absoluteHumidity(tempC: Double, rhPct: Double): Double {
        val saturationHpa = 6.1094 * exp(A * tempC / (B + tempC))
        val vapourHpa = saturationHpa * rhPct.coerceIn(0.0, 100.0) / 100.0
        // 216.7 = 100 Pa/hPa × 1000 g/kg ÷ 461.5 J/(kg·K), the gas constant of water vapour.
        return 216.7 * vapourHpa / (273.15 + tempC)
    }
}
