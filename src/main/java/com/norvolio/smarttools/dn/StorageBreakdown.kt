/*
 * Summarizes storage as a total, used bytes, per-category sizes and junk, and derives free space
 * and a used percentage.
 */
package com.norvolio.smarttools.dn

import kotlin.math.roundToInt

data class StorageBreakdown(
    val totalBytes: Long,
    val usedBytes: Long,
    val byCategory: Map<StorageCategory, Long>,
    val junkBytes: Long,
) {
    val freeBytes: Long get() = totalBytes - usedBytes
    /**
     * A zero total gives 0; 48 GB used of 64 GB rounds to 75.
     */
    val usedPct: Int get() = if (totalBytes == 0L) 0 else (usedBytes.toDouble() / totalBytes * 100).roundToInt()
}
