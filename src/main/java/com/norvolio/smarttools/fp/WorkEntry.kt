package com.norvolio.smarttools.fp

/**
 * A dated field-work record (ploughing, spraying, watering, harvesting)
 * against a crop, with who did it and what it cost.
 */
data class WorkEntry(
    val id: Long,
    val type: WorkType,
    val cropId: Long,
    val dateMillis: Long,
    val worker: String,
    val cost: Long,
)
