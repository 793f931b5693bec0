package com.norvolio.smarttools.dn

/** Lists the devices currently on the local network (IP/MAC/vendor/kind). */
interface IpScannerProvider {
    fun gatewayIp(): String
    fun subnetSize(): Int
    /**
     * Suspends until the scan ends, reporting progress through onUpdate.
     */
    suspend fun scan(onUpdate: (ScanState) -> Unit): List<LanDevice>

    /** Manufacturer for a MAC address, or null. */
    fun vendorFor(mac: String?): String?

    /** This device's own LAN IP address, or null. */
    fun localIp(): String?
}
