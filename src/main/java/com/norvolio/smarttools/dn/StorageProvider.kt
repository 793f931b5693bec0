/*
 * Defines a storage summary, a largest-file list (20 by default, optionally filtered by category),
 * and a suspending junk cleanup that returns a Long.
 */
package com.norvolio.smarttools.dn

interface StorageProvider {
    fun breakdown(): StorageBreakdown
    fun largestFiles(limit: Int = 20, category: StorageCategory? = null): List<LargeFile>
    suspend fun cleanJunk(): Long
}
