/*
 * Records a boost's freed bytes, closed app count, and memory before and after.
 */
package com.norvolio.smarttools.dn

data class BoostResult(
    val freedBytes: Long,
    val appsClosed: Int,
    val before: MemorySnapshot,
    val after: MemorySnapshot,
)
