/*
 * Declares battery reads: a current snapshot, per-app usage since full charge, and 24-hour level
 * history.
 */
package com.norvolio.smarttools.dn

interface BatteryProvider {
    fun snapshot(): BatterySnapshot

    fun usageSinceFullCharge(): List<BatteryUsageEntry>

    fun levelHistory24h(): List<Pair<Long, Int>>
}
