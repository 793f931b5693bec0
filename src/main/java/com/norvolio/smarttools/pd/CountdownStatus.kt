/*
 * Snapshot of one countdown; display and pct are computed again from remainingSec on every read.
 */
package com.norvolio.smarttools.pd

data class CountdownStatus(
    val totalSec: Int,
    val remainingSec: Int,
    val state: TimerState,
    val label: String,
) {
    val display: String get() = PdFormat.clock(remainingSec)
    val pct: Int get() = PdFormat.remainingPct(remainingSec, totalSec)
}
