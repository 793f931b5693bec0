/*
 * Sums what members paid; the per-head share uses integer division, so 1001 over 3 members gives
 * 333, and an empty group gives 0.
 */
package com.norvolio.smarttools.ex

data class SplitGroup(val id: String, val name: String, val members: List<SplitMember>, val note: String = "") {
    val totalMinor: Long get() = members.sumOf { it.paidMinor }
    val perHeadMinor: Long get() = if (members.isEmpty()) 0 else totalMinor / members.size
}
