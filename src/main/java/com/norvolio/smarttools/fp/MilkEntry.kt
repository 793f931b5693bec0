package com.norvolio.smarttools.fp

import kotlin.math.roundToLong

/**
 * One day's line in the milk book: [litres] sold at [rate] per litre, against what the
 * animals' [feedCost] came to. Amounts are whole currency units, as the other farm records.
 */
data class MilkEntry(
    val id: Long,
    val dateMillis: Long,
    val litres: Double,
    val rate: Long,
    val feedCost: Long,
) {
    /** What the milk fetched, rounded to a whole amount: 12.5 litres at 50 gives 625. */
    val income: Long get() = (litres * rate).roundToLong()

    /** Income less the feed; negative on a day the feed cost more than the milk brought. */
    val profit: Long get() = income - feedCost
}
