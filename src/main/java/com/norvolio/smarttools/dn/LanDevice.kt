package com.norvolio.smarttools.dn

/**
 * Only ip and kind are required; others are null when unknown.
 */
data class LanDevice(
    val ip: String,
    val hostname: String?,
    val mac: String?,
    val vendor: String?,
    val kind: DeviceKind,
    /** Probe round-trip time in ms, or null. */
    val latencyMs: Int?,
)
