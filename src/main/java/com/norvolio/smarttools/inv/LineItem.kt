/*
 * Line item whose amount is unit price times quantity, rounded: 250 × 1.5 gives 375.
 */
package com.norvolio.smarttools.inv

import kotlin.math.roundToLong

data class LineItem(
    val id: String,
    val description: String,
    val qty: Double,
    val unitPriceMinor: Long
) {
    val amountMinor: Long
        get() = (unitPriceMinor * qty).roundToLong()
}
