package com.norvolio.smarttools.we

/** One forecast day. */
data class WxDay(
    val label: String,        // day label
    val code: Int,            // WMO code (icon / dominant condition)
    val hiC: Double,
    val loC: Double,
    val uvMax: Double,
)
