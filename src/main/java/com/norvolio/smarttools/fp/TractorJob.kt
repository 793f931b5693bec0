package com.norvolio.smarttools.fp

import kotlin.math.roundToLong

/**
 * A single tractor / machine job. Two billing modes:
 *  - TIME: hours between [startMinute]..[endMinute] × [ratePerHour]
 *  - AREA: [acres] worked × [ratePerAcre]
 */
data class TractorJob(
    val id: Long,
    val customer: String,
    val dateMillis: Long,
    val startMinute: Int,          // minutes from midnight (time mode)
    val endMinute: Int,            // minutes from midnight (time mode)
    val ratePerHour: Long,         // per hour (time mode)
    val paid: Boolean,
    val acres: Double = 0.0,       // area mode
    val ratePerAcre: Long = 0L,    // per acre (area mode)
    val billingMode: TractorBillingMode = TractorBillingMode.TIME,
    val machineType: String = "Tractor",
) {
    /** Whole minutes worked, handling a shift that runs past midnight. */
    val durationMinutes: Int get() = (endMinute - startMinute + 1440) % 1440

    /** Money owed for this job under its billing mode. */
    val charge: Long get() = when (billingMode) {
        // Multiplies before dividing so part hours keep their precision, e.g. 500 per hour over 90
        // minutes gives 45000 / 60.0 = 750. Equal start and end minutes charge nothing.
        TractorBillingMode.TIME -> (ratePerHour * durationMinutes / 60.0).roundToLong()
        // Fractional acres round to the nearest whole amount, e.g. 2.5 acres at 300 gives 750.
        TractorBillingMode.AREA -> (ratePerAcre * acres).roundToLong()
    }
}
