/*
 * Records one memory reading and derives a usage percentage and pressure level from it.
 */
package com.norvolio.smarttools.dn

import kotlin.math.roundToInt

data class MemorySnapshot(
    val totalBytes: Long,
    val usedBytes: Long,
    val availBytes: Long,
    val cachedBytes: Long,
    val runningApps: Int,
) {
    /**
     * A zero total gives 0 instead of dividing by zero; 3 GB used of 4 GB rounds to 75.
     */
    val usedPct: Int get() = if (totalBytes == 0L) 0 else (usedBytes.toDouble() / totalBytes * 100).roundToInt()
    val pressure: MemoryPressure
        get() = when {
            // Thresholds are checked from the top, so 75 falls through to MEDIUM and only 85 or
            // more is HIGH.
            usedPct >= 85 -> MemoryPressure.HIGH
            usedPct >= 60 -> MemoryPressure.MEDIUM
            else -> MemoryPressure.LOW
        }
}
