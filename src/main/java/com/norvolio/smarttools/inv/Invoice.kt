/*
 * Holds one invoice's fields and derives its totals in minor units, each recomputed on every read
 * from the items and the two percentages.
 */
package com.norvolio.smarttools.inv

import kotlin.math.roundToLong

data class Invoice(
    val id: String,
    val number: String,
    val dateMillis: Long,
    val customerName: String,
    val customerPhone: String,
    val items: List<LineItem>,
    val taxPercent: Double,
    val discountPercent: Double,
    val notes: String,
    val template: Template,
    val createdAt: Long,
    val docType: DocType = DocType.INVOICE,
) {
    val subtotalMinor: Long get() = items.sumOf { it.amountMinor }
    val discountMinor: Long get() = (subtotalMinor * discountPercent / 100.0).roundToLong()
    val taxableMinor: Long get() = subtotalMinor - discountMinor
    /**
     * Tax applies after the discount: a subtotal of 10000 with 10% discount and 5% tax gives 1000
     * off, 9000 taxable, 450 tax and a total of 9450.
     */
    val taxMinor: Long get() = (taxableMinor * taxPercent / 100.0).roundToLong()
    val totalMinor: Long get() = taxableMinor + taxMinor
}
