package com.norvolio.smarttools.dn

import android.content.Context
import android.net.wifi.WifiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicInteger

/**
 * [IpScannerProvider] over the Wi-Fi network the phone is on: the gateway comes from DHCP (or
 * from the setting [GATEWAY_PROPERTY], which points a scan at another network, such as this
 * machine's loopback), the scan probes each of the 254 hosts of the gateway's /24 [PARALLEL] at
 * a time, and MAC addresses come from the ARP table where the system lets it be read.
 */
class LanIpScannerProvider(context: Context) : IpScannerProvider {

    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /** Blank when the phone is on no network that has one. */
    @Suppress("DEPRECATION") // dhcpInfo is the one place the gateway is given without a network callback
    override fun gatewayIp(): String =
        System.getProperty(GATEWAY_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: wifi?.dhcpInfo?.gateway?.takeIf { it != 0 }?.let(::ipv4) ?: ""

    override fun subnetSize() = 254

    /** The phone's address in the gateway's /24, else the one DHCP gave. */
    @Suppress("DEPRECATION")
    override fun localIp(): String? {
        val subnet = gatewayIp().substringBeforeLast('.', "").ifEmpty { return null }
        val own = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>().map { it.hostAddress }
                .firstOrNull { it.substringBeforeLast('.') == subnet }
        }.getOrNull()
        return own ?: wifi?.dhcpInfo?.ipAddress?.takeIf { it != 0 }?.let(::ipv4)
    }

    override suspend fun scan(onUpdate: (ScanState) -> Unit): List<LanDevice> = withContext(Dispatchers.IO) {
        val gateway = gatewayIp()
        if (gateway.isEmpty()) return@withContext emptyList()
        val hosts = DnFormat.subnetHosts24(gateway)
        val own = localIp()
        val found = java.util.concurrent.ConcurrentLinkedQueue<LanDevice>()
        val scanned = AtomicInteger()
        val gate = Semaphore(PARALLEL)
        hosts.map { ip ->
            async {
                gate.withPermit {
                    ping(ip)?.let { ms ->
                        found.add(LanDevice(ip, null, null, null, when (ip) {
                            gateway -> DeviceKind.GATEWAY
                            own -> DeviceKind.THIS_DEVICE
                            else -> DeviceKind.UNKNOWN
                        }, ms))
                    }
                    onUpdate(ScanState(scanned.incrementAndGet(), hosts.size, sorted(found), false))
                }
            }
        }.awaitAll()
        // The probes have just filled the ARP table with the hosts that answered.
        val macs = runCatching { DnFormat.parseArp(File(ARP_TABLE).readText()) }.getOrDefault(emptyMap())
        val devices = sorted(found).map { device -> macs[device.ip]?.let { device.copy(mac = it, vendor = vendorFor(it)) } ?: device }
        onUpdate(ScanState(hosts.size, hosts.size, devices, true))
        devices
    }

    /**
     * No maker table is kept; what the address itself tells is whether the phone or computer
     * made it up for privacy (the locally administered bit), as phones do on each network.
     */
    override fun vendorFor(mac: String?): String? {
        val first = mac?.substringBefore(':')?.toIntOrNull(16) ?: return null
        return if (first and 0x02 != 0) PRIVATE_ADDRESS else null
    }

    /** The round trip to [host] in ms, or null when it doesn't answer within [PROBE_MS]. Blocks. */
    fun ping(host: String): Int? = runCatching {
        val address = InetAddress.getByName(host)
        val started = System.nanoTime()
        if (address.isReachable(PROBE_MS)) ((System.nanoTime() - started) / 1_000_000).toInt() else null
    }.getOrNull()

    private fun sorted(devices: Collection<LanDevice>) = devices.sortedBy { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 }

    companion object {
        /** System property naming the gateway to scan around, in place of the Wi-Fi's. */
        const val GATEWAY_PROPERTY = "smarttools.lan.gateway"
        const val PARALLEL = 32
        const val PROBE_MS = 400
        const val PRIVATE_ADDRESS = "Private (randomised) address"
        private const val ARP_TABLE = "/proc/net/arp"

        /** DHCP gives addresses as an Int in network order, lowest byte first. */
        fun ipv4(value: Int) = "${value and 0xFF}.${value shr 8 and 0xFF}.${value shr 16 and 0xFF}.${value shr 24 and 0xFF}"
    }
}
