package com.norvolio.smarttools.dn

/**
 * Platform Wi-Fi adapter: the connected network, a scan, and per-channel ratings.
 */
interface WifiProvider {
    fun connected(): ConnectedWifi?
    fun scan(): List<WifiNetwork>
    /**
     * Both rating calls default band24 to true; pass false for the other band.
     */
    fun channelRatings(band24: Boolean = true): List<ChannelRating>
    fun recommendedChannel(band24: Boolean = true): Int
}
