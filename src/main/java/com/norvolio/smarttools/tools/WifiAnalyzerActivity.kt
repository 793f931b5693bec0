package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.dn.AndroidWifiProvider
import com.norvolio.smarttools.dn.DnFormat
import com.norvolio.smarttools.dn.WifiProvider
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.SignalBarsView

/**
 * Wi-Fi analyzer: the connected network with its signal, the nearby networks of the last scan,
 * and how crowded each 2.4 GHz channel is, with the channel to pick. Android hands out scan
 * results only with the location permission, which the screen asks for first.
 */
class WifiAnalyzerActivity : BaseToolActivity() {

    override val toolTitle get() = getString(R.string.wa_title)

    private val provider: WifiProvider by lazy { AndroidWifiProvider(this) }

    override fun buildContent() = render()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        render()
    }

    private fun render() {
        content.removeAllViews()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.wa_need_location), R.color.st_warn, 0)
            addPrimaryButton(getString(R.string.wa_allow)).setOnClickListener {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            }
            return
        }

        sectionLabel(getString(R.string.wa_connected))
        val connected = provider.connected()
        addCard(0).apply {
            if (connected == null) { row(getString(R.string.wa_not_connected), ""); return@apply }
            custom(SignalBarsView(this@WifiAnalyzerActivity).apply {
                level = DnFormat.rssiToLevel(connected.rssiDbm)
                layoutParams = LinearLayout.LayoutParams(36.dp(this@WifiAnalyzerActivity), 28.dp(this@WifiAnalyzerActivity))
            }, 8, 0)
            row(getString(R.string.wa_network), connected.ssid, Emphasis.ACCENT)
            row(getString(R.string.wa_signal), "${connected.rssiDbm} dBm · ${DnFormat.rssiToQuality(connected.rssiDbm)}")
            row(getString(R.string.wa_band), "${DnFormat.bandLabel(connected.frequencyMhz)} · ${getString(R.string.wa_channel_n, DnFormat.frequencyToChannel(connected.frequencyMhz))}")
            row(getString(R.string.wa_link_speed), "${connected.linkSpeedMbps} Mbps")
            if (connected.security.isNotEmpty()) row(getString(R.string.wa_security), connected.security)
        }

        sectionLabel(getString(R.string.wa_nearby))
        val networks = provider.scan()
        addCard(0).apply {
            if (networks.isEmpty()) row(getString(R.string.wa_none_found), "")
            networks.forEach {
                row(it.ssid.ifBlank { getString(R.string.wa_hidden) },
                    "${it.rssiDbm} dBm · ${getString(R.string.wa_channel_n, it.channel)}",
                    if (it.connected) Emphasis.ACCENT else Emphasis.NONE)
            }
        }

        sectionLabel(getString(R.string.wa_channels))
        addCard(0).apply {
            provider.channelRatings().forEach {
                row(getString(R.string.wa_channel_n, it.channel), "${it.networkCount} · ${it.recommendation}")
            }
        }
        val best = provider.recommendedChannel()
        if (best > 0) addInfoCard(R.drawable.ic_info_circle, getString(R.string.wa_recommended, best), R.color.st_good)
        addPrimaryButton(getString(R.string.wa_refresh)).setOnClickListener { render() }
    }

    private companion object {
        const val REQUEST_LOCATION = 41
    }
}
