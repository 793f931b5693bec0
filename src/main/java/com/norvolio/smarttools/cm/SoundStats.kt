package com.norvolio.smarttools.cm

/** Session summary returned when measurement stops. */
data class SoundStats(
    val minSpl: Double,
    val avgSpl: Double,
    val maxSpl: Double,
    val durationSec: Int,
    /** SPL history of the session. */
    val history: List<Double>,
)
