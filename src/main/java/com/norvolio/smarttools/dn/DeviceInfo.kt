package com.norvolio.smarttools.dn

/** Hardware / software spec snapshot of the current device. */
data class DeviceInfo(
    val marketingName: String,
    val androidVersion: String,
    val manufacturer: String,
    val chipset: String,
    val ramBytes: Long,
    val storageBytes: Long,
    val screenInches: Double,
    val groups: List<SpecGroup>,
)
