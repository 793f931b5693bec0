package com.norvolio.smarttools.xp

import java.time.LocalDate

/**
 * An item tracked against an expiry date.
 */
data class XItem(
    val id: String,
    val name: String,
    val category: XCategory,
    val expiryDay: Long,                 // epoch day
    val purchaseDay: Long = 0L,
    val manufacturedDay: Long = 0L,
    val note: String = "",
    val batch: String = "",              // optional code / serial
    val zone: XZone = XZone.OTHER,
    val quantity: Int = 1,
    val costMinor: Long = 0L,            // cost in minor currency units
    val currency: String = "INR",
    val photoUri: String = "",
    val recurMonths: Int = 0,            // months between renewals
    val outcome: XOutcome = XOutcome.ACTIVE,
    val archivedDay: Long = 0,
    val leadDays: List<Int> = emptyList(),       // empty → category defaults
    val snoozeUntilDay: Long = 0L,
) {
    /** Effective reminder thresholds, falling back to the category defaults. */
    fun effectiveLeadDays(): List<Int> = leadDays.ifEmpty { category.defaultLeadDays }
    /**
     * expiryDay counts days from the epoch, so 0 maps to the epoch itself; out-of-range values
     * make ofEpochDay throw DateTimeException.
     */
    val expiry: LocalDate get() = LocalDate.ofEpochDay(expiryDay)
    /**
     * Only ACTIVE counts; USED, DISPOSED and RENEWED items are all inactive.
     */
    val isActive: Boolean get() = outcome == XOutcome.ACTIVE
}
