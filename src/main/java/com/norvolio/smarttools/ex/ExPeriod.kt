package com.norvolio.smarttools.ex

import java.time.LocalDate

/**
 * One budget period: the epoch days it runs over, both ends included, and the [label] the screens
 * show for it ("March", or "25 Feb – 24 Mar" when months start on another day).
 */
data class ExPeriod(val startDay: Long, val endDay: Long, val label: String) {
    val start: LocalDate get() = LocalDate.ofEpochDay(startDay)
    /** Days in the period, counting both ends. */
    val days: Int get() = (endDay - startDay + 1).toInt()
}
