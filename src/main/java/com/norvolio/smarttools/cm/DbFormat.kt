package com.norvolio.smarttools.cm

import kotlin.math.log10
import kotlin.math.sqrt

/** Pure helpers for the dB sound meter — no Android deps, unit-testable. */
object DbFormat {
    /** RMS amplitude of 16-bit PCM samples. */
    fun rms(samples: ShortArray): Double {
        // Empty input returns 0 instead of dividing by zero.
        if (samples.isEmpty()) return 0.0
        var s = 0.0
        for (sample in samples) {
            // Squares accumulate in Double, so long buffers of full-scale samples cannot overflow.
            val v = sample.toDouble()
            s += v * v
        }
        return sqrt(s / samples.size)
    }

    /** Convert RMS amplitude to an approximate SPL (dB) using a device calibration offset. */
    fun rmsToSpl(rms: Double, calibrationOffset: Double = 90.0): Double =
        if (rms <= 0.0) 0.0 else 20 * log10(rms / Short.MAX_VALUE) + calibrationOffset
}
