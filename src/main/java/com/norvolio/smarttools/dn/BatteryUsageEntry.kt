/*
 * Pairs an app's label and package with a whole battery percentage.
 */
package com.norvolio.smarttools.dn

data class BatteryUsageEntry(
    val appLabel: String,
    val packageName: String,
    val pct: Int,
)
