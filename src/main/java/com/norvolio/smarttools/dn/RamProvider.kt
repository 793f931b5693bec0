/*
 * Defines reading a memory snapshot, listing the top app consumers (six by default), and a
 * suspending boost.
 */
package com.norvolio.smarttools.dn

interface RamProvider {
    fun snapshot(): MemorySnapshot
    fun topConsumers(limit: Int = 6): List<AppMemory>
    suspend fun boost(): BoostResult
}
