/*
 * Describes one Wi-Fi network; DnFormat recomputes its band, channel and signal level from
 * frequency and RSSI on every read.
 */
package com.norvolio.smarttools.dn

data class WifiNetwork(
    val ssid: String, val bssid: String, val rssiDbm: Int,
    val frequencyMhz: Int, val security: String, val connected: Boolean,
) {
    val band: String get() = DnFormat.bandLabel(frequencyMhz)
    val channel: Int get() = DnFormat.frequencyToChannel(frequencyMhz)
    val level: Int get() = DnFormat.rssiToLevel(rssiDbm)
}
