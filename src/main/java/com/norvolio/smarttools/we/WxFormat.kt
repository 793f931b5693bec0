package com.norvolio.smarttools.we

import kotlin.math.roundToInt

/** Unit conversion and formatting helpers. */
object WxFormat {
    /**
     * Example: 20 °C gives 68 °F.
     */
    fun cToF(c: Double) = c * 9.0 / 5.0 + 32.0
    fun cToK(c: Double) = c + 273.15
    /**
     * Example: 1013.25 hPa gives about 29.92 inHg.
     */
    fun hpaToInHg(hpa: Double) = hpa * 0.0295299830714

    /** Rounded degrees with a degree sign, e.g. 21°. */
    fun deg(c: Double) = "${c.roundToInt()}°"
}
