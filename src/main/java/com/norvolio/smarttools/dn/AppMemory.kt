/*
 * Holds one app's label, package, memory bytes and share of used memory.
 */
package com.norvolio.smarttools.dn

data class AppMemory(
    val label: String,
    val packageName: String,
    val bytes: Long,
    val pctOfUsed: Int,
)
