/*
 * Holds one battery reading and derives a health percentage and grade from the current full and
 * design capacities.
 */
package com.norvolio.smarttools.dn

data class BatterySnapshot(
    val levelPct: Int,
    val status: BatteryStatus,
    val temperatureC: Double,
    val voltageV: Double,
    val technology: String,
    val currentFullMah: Int,
    val designMah: Int,
    val cycleCount: Int,
    val minutesRemaining: Int,
) {
    val healthPct: Int get() = DnFormat.healthPercent(currentFullMah, designMah)
    val healthGrade: HealthGrade get() = when {
        // Thresholds are checked from the top, so 85 fails the 90 check and passes the 80 check,
        // giving FAIR.
        healthPct >= 90 -> HealthGrade.GOOD
        healthPct >= 80 -> HealthGrade.FAIR
        else -> HealthGrade.POOR
    }
}
