package com.norvolio.smarttools.cm

import kotlin.math.log2

object LuxFormat {
    /** Descriptive band for a lux reading (Very dim below 10 … Direct sunlight 20k+). */
    fun luxWord(lux: Float): String = when {
        // Bands are checked in ascending order with exclusive upper bounds, so 10 lx is Dim.
        lux < 10 -> "Very dim"
        lux < 50 -> "Dim"
        lux < 300 -> "Indoor"
        lux < 750 -> "Reading / office"
        lux < 5_000 -> "Bright indoor"
        lux < 20_000 -> "Overcast"
        else -> "Direct sunlight"
    }
    /** Approx EV stops from lux via EV100 = log2(lux/2.5). */
    fun luxToEv(lux: Float): Float = if (lux <= 0f) 0f else log2((lux / 2.5f).toDouble()).toFloat()
}
