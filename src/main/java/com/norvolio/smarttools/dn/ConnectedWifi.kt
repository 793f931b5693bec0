package com.norvolio.smarttools.dn

/** The currently connected Wi‑Fi network. */
data class ConnectedWifi(
    val ssid: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val linkSpeedMbps: Int,
    val security: String,
)
