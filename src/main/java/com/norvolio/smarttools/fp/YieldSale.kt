/*
 * Holds one crop sale and derives its total amount from sold weight and unit price.
 */
package com.norvolio.smarttools.fp

import kotlin.math.roundToLong

data class YieldSale(
    val id: Long,
    val cropId: Long,
    val bags: Int,
    val weightKg: Double,
    val buyer: String,
    val pricePerUnit: Long,
    val dateMillis: Long,
    val status: SaleStatus,
) {
    /**
     * Weight times price, rounded to the nearest whole unit, e.g. 2.5 kg × 3 = 7.5 → 8.
     */
    val totalAmount: Long get() = (weightKg * pricePerUnit).roundToLong()
}
