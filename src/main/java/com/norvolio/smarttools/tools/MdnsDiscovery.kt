package com.norvolio.smarttools.tools

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque

/**
 * Active mDNS / DNS-SD discovery.
 *
 * For each listed service type we start a discovery, resolve every instance we
 * find, and report its resolved IP + cleaned friendly name.
 *
 * Resolution is queued and runs one service at a time.
 * A MulticastLock keeps the Wi-Fi radio in multicast mode for the duration.
 */
class MdnsDiscovery(context: Context, private val onName: (ip: String, name: String, serviceType: String) -> Unit) {

    private val app = context.applicationContext
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * Not reference-counted, so one release() in stop() frees the lock however many times start()
     * acquired it.
     */
    private val multicastLock: WifiManager.MulticastLock? =
        (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("stp-mdns")?.apply { setReferenceCounted(false) }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<NsdManager.DiscoveryListener>()
    private val queue = ArrayDeque<Pair<NsdServiceInfo, String>>()
    @Volatile private var resolving = false
    /**
     * Volatile because resolve and discovery callbacks read it outside the thread that calls
     * stop().
     */
    @Volatile private var stopped = false

    fun start() {
        val manager = nsd ?: return
        stopped = false
        runCatching { multicastLock?.acquire() }
        for (type in SERVICE_TYPES) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    runCatching { manager.stopServiceDiscovery(this) }
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                // Each result is tagged with the listed type this listener was started for.
                override fun onServiceFound(info: NsdServiceInfo) = enqueue(info, type)
                override fun onServiceLost(info: NsdServiceInfo) {}
            }
            // Only listeners whose discovery call did not throw are kept, so stop() never stops a
            // listener that was never registered.
            runCatching { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onSuccess { listeners.add(listener) }
        }
    }

    @Synchronized
    fun stop() {
        stopped = true
        nsd?.let { for (l in listeners) runCatching { it.stopServiceDiscovery(l) } }
        listeners.clear()
        queue.clear()
        runCatching { if (multicastLock?.isHeld == true) multicastLock.release() }
    }

    /** Keeps only the part after the last '@' (if any) and collapses whitespace. */
    private fun cleanName(raw: String?): String =
        (raw?.trim() ?: "")
            .let { if (it.contains('@')) it.substringAfterLast('@').trim() else it }
            .replace(Regex("\\s+"), " ")

    @Synchronized
    private fun enqueue(info: NsdServiceInfo, type: String) {
        // Services found after stop() are not queued.
        if (stopped) return
        queue.add(info to type)
        pump()
    }

    /**
     * Only one resolveService call is in flight at a time. Every outcome (failure, success, or a
     * thrown resolveService call) clears resolving and pumps again, so the queue keeps draining.
     */
    @Synchronized
    private fun pump() {
        val manager = nsd ?: return
        if (resolving || stopped) return
        val next = queue.poll() ?: return
        val (info, type) = next
        resolving = true
        runCatching {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    resolving = false
                    pump()
                }
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    val ip = resolved.host?.hostAddress
                    val name = cleanName(resolved.serviceName)
                    // A result that arrives after stop() is dropped, and so is one without an
                    // address or name. onName always runs on the main thread.
                    if (!stopped && !ip.isNullOrBlank() && name.isNotBlank()) {
                        main.post { onName(ip, name, type) }
                    }
                    resolving = false
                    pump()
                }
            })
        }.onFailure { resolving = false; pump() }
    }

    companion object {
        private val SERVICE_TYPES = listOf(
            // Streaming / media
            "_googlecast._tcp",        // Chromecast / Google TV / Android TV
            "_airplay._tcp",           // Apple TV, AirPlay receivers
            "_raop._tcp",              // AirPlay audio
            "_hap._tcp",               // HomeKit accessories
            "_androidtvremote2._tcp",  // Android TV remote control
            "_spotify-connect._tcp",   // Spotify speakers
            // Printing
            "_ipp._tcp", "_ipps._tcp", // IPP printers
            "_printer._tcp",           // LPR printers
            "_pdl-datastream._tcp",    // PDL / raw printing printers
            // General services
            "_http._tcp",              // web interface
            "_smb._tcp",               // Windows / Samba file shares
            "_workstation._tcp",       // workstations
            "_ssh._tcp",               // SSH servers
            "_device-info._tcp"        // generic device metadata
        )
    }
}
