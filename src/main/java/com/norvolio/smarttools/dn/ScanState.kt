/*
 * Tracks LAN scan progress and the devices found so far; a zero total gives a fraction of 0.0.
 */
package com.norvolio.smarttools.dn

data class ScanState(val scanned: Int, val total: Int, val found: List<LanDevice>, val done: Boolean) {
    val fraction: Double get() = if (total == 0) 0.0 else scanned.toDouble() / total
}
