/*
 * Builds a network tool whose scan and device sections exist only when a gateway address is found;
 * the ping section is always built. A tap on the scan button starts mDNS discovery and a provider
 * scan in the activity's lifecycle scope, and progress callbacks are marshalled to the UI thread
 * to redraw the devices card. mDNS answers are stored by address and trigger a redraw of the last
 * list shown, so names can appear after a scan ends. Ping sends a fixed number of probes off the
 * main thread and reports the average of those that answered.
 */
package com.norvolio.smarttools.tools

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.dn.DeviceKind
import com.norvolio.smarttools.dn.LanDevice
import com.norvolio.smarttools.dn.LanIpScannerProvider
import com.norvolio.smarttools.dn.ScanState
import com.norvolio.smarttools.ui.BaseToolActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ping / IP scanner: this phone's address and the gateway, a scan of the 254 addresses around the
 * gateway listing the devices that answer (named through mDNS where they announce themselves), and
 * a ping of any host the person types.
 */
class IpScannerActivity : BaseToolActivity() {

    private val provider by lazy { LanIpScannerProvider(this) }
    /** Names devices announce over mDNS, by address, with the kind of service they offer. */
    private val names = HashMap<String, Pair<String, String>>()
    private val mdns by lazy {
        // Each answer overwrites any earlier entry for that address. Before the first scan draws
        // anything, shown is null and nothing is redrawn.
        MdnsDiscovery(this) { ip, name, type ->
            names[ip] = name to type
            shown?.let { showDevices(it) }
        }
    }

    private lateinit var progress: TextView
    private lateinit var scanButton: MaterialButton
    private lateinit var devicesCard: Card
    /**
     * The last list drawn, kept so late mDNS names can be applied without scanning again.
     */
    private var shown: List<LanDevice>? = null
    private var scanning: Job? = null

    override val toolTitle: String get() = getString(R.string.ips_title)

    override fun buildContent() {
        val gateway = provider.gatewayIp()
        // With no gateway, progress, scanButton and devicesCard are never assigned, and no scan
        // can be started.
        if (gateway.isEmpty()) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ips_no_network), R.color.st_warn, 0)
        } else {
            addCard(0).apply {
                row(getString(R.string.ips_this_device), provider.localIp() ?: "—", Emphasis.ACCENT)
                row(getString(R.string.ips_gateway), gateway)
                row(getString(R.string.ips_subnet), gateway.substringBeforeLast('.') + ".0/24")
            }
            scanButton = addPrimaryButton(getString(R.string.ips_scan))
            scanButton.setOnClickListener { scan() }
            progress = addCard().row(getString(R.string.ips_progress), getString(R.string.ips_not_scanned))
            sectionLabel(getString(R.string.ips_devices))
            devicesCard = addCard(0)
        }

        sectionLabel(getString(R.string.ips_ping))
        val host = addField(getString(R.string.ips_host), getString(R.string.ips_host_hint), numeric = false)
        val pingResult = addCard().row(getString(R.string.ips_ping_result), "—")
        addPrimaryButton(getString(R.string.ips_ping_go)).setOnClickListener {
            val target = host.text()
            if (target.isEmpty()) {
                host.setError(getString(R.string.ips_host_needed))
                return@setOnClickListener
            }
            host.setError(null)
            pingResult.text = getString(R.string.ips_pinging)
            lifecycleScope.launch {
                // Pings run one after another on the IO dispatcher. A null entry means that probe
                // got no answer.
                val times = withContext(Dispatchers.IO) { (1..PINGS).map { provider.ping(target) } }
                val answered = times.filterNotNull()
                // Only answered probes are averaged, and the result is truncated: [10, null, 20,
                // 30] gives 20 ms from 3 of 4.
                pingResult.text = if (answered.isEmpty()) getString(R.string.ips_unreachable, target)
                else getString(R.string.ips_ping_avg, answered.average().toInt(), answered.size, PINGS)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mdns.stop()
    }

    private fun scan() {
        // Taps are ignored while a scan job is still active, so two scans never overlap.
        if (scanning?.isActive == true) return
        scanButton.isEnabled = false
        mdns.start()
        scanning = lifecycleScope.launch {
            // The progress callback may not arrive on the main thread, so it is posted to it. The
            // code after scan returns runs on the lifecycle scope's main dispatcher and touches
            // views directly.
            val devices = provider.scan { state -> runOnUiThread { showProgress(state) } }
            scanButton.isEnabled = true
            scanButton.text = getString(R.string.ips_scan_again)
            progress.text = getString(R.string.ips_found, devices.size)
            showDevices(devices)
            logHistory(provider.gatewayIp(), getString(R.string.ips_found, devices.size))
        }
    }

    private fun showProgress(state: ScanState) {
        // The done state is skipped because the final list and count are drawn after scan returns.
        // Closing activities are left alone.
        if (isFinishing || state.done) return
        // The percentage is truncated: a fraction of 0.456 shows 45.
        progress.text = getString(R.string.ips_scanned, state.scanned, state.total, (state.fraction * 100).toInt())
        showDevices(state.found)
    }

    private fun showDevices(devices: List<LanDevice>) {
        shown = devices
        devicesCard.clear()
        if (devices.isEmpty()) devicesCard.row(getString(R.string.ips_none), "")
        devices.forEach { device ->
            val announced = names[device.ip]
            // An mDNS name wins over the scan's hostname, and both win over a generic kind label.
            val label = announced?.first ?: device.hostname ?: kindName(kindOf(device, announced?.second))
            // Null latency, MAC or vendor are dropped, so only known parts are joined.
            val details = listOfNotNull(device.ip, device.latencyMs?.let { getString(R.string.ips_ms, it) }, device.mac, device.vendor)
            devicesCard.row(label, details.joinToString(" · "),
                if (device.kind == DeviceKind.THIS_DEVICE || device.kind == DeviceKind.GATEWAY) Emphasis.ACCENT else Emphasis.NONE)
        }
    }

    /** The kind a device's mDNS service tells, where the scan itself couldn't. */
    private fun kindOf(device: LanDevice, serviceType: String?): DeviceKind = when {
        // A kind found by the scan is kept. The service type is consulted only for UNKNOWN
        // devices, by prefix, so "_airplay._tcp" maps to TV.
        device.kind != DeviceKind.UNKNOWN || serviceType == null -> device.kind
        serviceType.startsWith("_googlecast") || serviceType.startsWith("_airplay") || serviceType.startsWith("_androidtv") -> DeviceKind.TV
        serviceType.startsWith("_hap") || serviceType.startsWith("_raop") || serviceType.startsWith("_spotify") -> DeviceKind.IOT
        serviceType.startsWith("_smb") || serviceType.startsWith("_workstation") || serviceType.startsWith("_ssh") -> DeviceKind.COMPUTER
        else -> DeviceKind.UNKNOWN
    }

    private fun kindName(kind: DeviceKind) = getString(when (kind) {
        DeviceKind.GATEWAY -> R.string.ips_kind_gateway
        DeviceKind.THIS_DEVICE -> R.string.ips_kind_this_device
        DeviceKind.COMPUTER -> R.string.ips_kind_computer
        DeviceKind.PHONE -> R.string.ips_kind_phone
        DeviceKind.TV -> R.string.ips_kind_tv
        DeviceKind.IOT -> R.string.ips_kind_iot
        DeviceKind.UNKNOWN -> R.string.ips_kind_unknown
    })

    private companion object {
        // This is also the denominator shown in the ping result.
        const val PINGS = 4
    }
}
