package com.norvolio.smarttools.dn

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

/**
 * [WifiProvider] over WifiManager. The scan list is the system's latest (it needs location
 * permission and location on; without them it is empty). A 2.4 GHz channel's rating counts the
 * networks within four channels of it, since their signals overlap; 5 and 6 GHz channels don't
 * overlap, so only networks on the channel itself count. Besides the channels in use, the common
 * 5 GHz channels that need no radar check (DFS) are rated, so a free one can be picked.
 */
class AndroidWifiProvider(context: Context) : WifiProvider {

    private val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Suppress("DEPRECATION") // connectionInfo is the one reading that needs no network callback
    override fun connected(): ConnectedWifi? {
        val info = manager.connectionInfo ?: return null
        // Not connected: the platform reports network id -1 (and an unknown SSID).
        if (info.networkId == -1 && info.bssid == null) return null
        val ssid = info.ssid.orEmpty().removeSurrounding("\"")
        val security = results().firstOrNull { it.BSSID == info.bssid }?.let { securityOf(it) } ?: ""
        return ConnectedWifi(ssid, info.rssi, info.frequency, info.linkSpeed, security)
    }

    @Suppress("DEPRECATION")
    override fun scan(): List<WifiNetwork> {
        val connectedBssid = manager.connectionInfo?.bssid
        return results().map {
            WifiNetwork(it.SSID.orEmpty(), it.BSSID.orEmpty(), it.level, it.frequency, securityOf(it), it.BSSID == connectedBssid)
        }.sortedByDescending { it.rssiDbm }
    }

    override fun channelRatings(band24: Boolean): List<ChannelRating> {
        val networks = scan().filter { (it.frequencyMhz < 2500) == band24 }
        val channels = if (band24) (1..13).toList()
            else (FIVE_GHZ_COMMON + networks.map { it.channel }.filter { it > 0 }).distinct().sorted()
        return channels.map { channel ->
            val count = networks.count { if (band24) kotlin.math.abs(it.channel - channel) < 5 else it.channel == channel }
            ChannelRating(channel, count, when {
                count == 0 -> "Free"
                count <= 2 -> "Good"
                else -> "Crowded"
            })
        }
    }

    /** On 2.4 GHz only 1, 6 and 11 don't overlap each other, so the pick is among those. */
    override fun recommendedChannel(band24: Boolean): Int {
        val ratings = channelRatings(band24)
        val candidates = if (band24) ratings.filter { it.channel in setOf(1, 6, 11) } else ratings
        return candidates.minByOrNull { it.networkCount }?.channel ?: -1
    }

    private fun results(): List<ScanResult> = runCatching { manager.scanResults.orEmpty() }.getOrDefault(emptyList())

    private fun securityOf(result: ScanResult): String {
        val caps = result.capabilities.orEmpty()
        return when {
            "WPA3" in caps || "SAE" in caps -> "WPA3"
            "WPA2" in caps || "RSN" in caps -> "WPA2"
            "WPA" in caps -> "WPA"
            "WEP" in caps -> "WEP"
            else -> "Open"
        }
    }

    private companion object {
        val FIVE_GHZ_COMMON = listOf(36, 40, 44, 48, 149, 153, 157, 161, 165)
    }
}
