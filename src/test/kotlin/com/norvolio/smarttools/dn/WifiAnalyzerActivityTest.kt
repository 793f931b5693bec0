/*
 * Checks the Wi-Fi analyzer screen and AndroidWifiProvider against a shadowed WifiManager, with
 * scan results and connection info set by each test. Location permission gates the scan. Tests
 * that grant it see networks and channel advice. The test without it sees the prompt and the
 * permission request that its button sends. The channel tests call the provider directly and trace
 * how many networks each channel overlaps and which channel is recommended in each band.
 */
package com.norvolio.smarttools.dn

import android.Manifest
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.WifiAnalyzerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiAnalyzerActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Builds a scan result on the given frequency and signal level; every one advertises WPA2-PSK,
     * which is where the screen's WPA2 label comes from.
     */
    private fun network(ssid: String, bssid: String, dbm: Int, mhz: Int) = ScanResult().apply {
        SSID = ssid; BSSID = bssid; level = dbm; frequency = mhz; capabilities = "[WPA2-PSK-CCMP][ESS]"
    }

    @Test
    fun theScreenShowsTheConnectedNetworkNeighboursAndTheChannelToPick() {
        // The grant must come before the activity is built, or the screen shows the location
        // prompt instead of the networks.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Channels 1 and 6 taken (2412 and 2437 MHz); 11 is free.
        shadowOf(wifi).setScanResults(listOf(
            network("Home", "aa:aa:aa:aa:aa:01", -50, 2412),
            network("Neighbour", "aa:aa:aa:aa:aa:02", -80, 2437),
        ))
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        // The connected network matches the Home scan result by SSID and BSSID; the link speed of
        // 144 becomes the 144 Mbps line.
        shadowOf(info).apply { setSSID("Home"); setBSSID("aa:aa:aa:aa:aa:01"); setRssi(-50); setFrequency(2412); setLinkSpeed(144); setNetworkId(3) }
        shadowOf(wifi).setConnectionInfo(info)

        val activity = Robolectric.buildActivity(WifiAnalyzerActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows("Home"))
        // A level of -50 dBm is rated Excellent, and the screen joins the level and the rating
        // with a middle dot.
        assertTrue(root.shows("-50 dBm · Excellent"))
        assertTrue(root.shows("144 Mbps"))
        assertTrue(root.shows("WPA2"))
        assertTrue(root.shows("Neighbour"))
        assertTrue(root.shows(activity.getString(R.string.wa_recommended, 11)))
    }

    @Test
    fun withoutLocationTheScreenAsksForIt() {
        // No permission is granted here, so the screen shows the location prompt and no nearby
        // list.
        val activity = Robolectric.buildActivity(WifiAnalyzerActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.wa_need_location)))
        assertTrue(!activity.window.decorView.shows(activity.getString(R.string.wa_nearby)))
        // Android 12+ grants fine location only when coarse is asked for with it.
        activity.window.decorView.findText(activity.getString(R.string.wa_allow))!!.performClick()
        // The order is checked too: fine location first, coarse second.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aTwoPointFourChannelCountsTheNetworksWithinFourChannels() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(wifi).setScanResults(listOf(
            network("A", "b1", -60, 2412), network("B", "b2", -60, 2432), network("C", "b3", -60, 2437),
            network("D", "b4", -60, 5180),
        ))
        // 2412, 2432 and 2437 MHz are channels 1, 5 and 6; 5180 MHz is 5 GHz channel 36.
        val ratings = AndroidWifiProvider(context).channelRatings().associateBy { it.channel }
        // Channel 1 overlaps 1 and 5 but not 6; channel 3 overlaps all three; the 5 GHz one never counts.
        assertEquals(2, ratings.getValue(1).networkCount)
        // Channel 3 is two, two and three channels from 1, 5 and 6, so all three count and it is
        // rated Crowded.
        assertEquals(3, ratings.getValue(3).networkCount)
        assertEquals("Crowded", ratings.getValue(3).recommendation)
        // Channel 13 is 12, 8 and 7 channels from them, so it counts none and is Free.
        assertEquals("Free", ratings.getValue(13).recommendation)
        // Channel 11 is 10, 6 and 5 channels away, so it overlaps none of the three.
        assertEquals(11, AndroidWifiProvider(context).recommendedChannel())
        // With band24 = false the ratings cover these nine 5 GHz channels, in this order.
        assertEquals(listOf(36, 40, 44, 48, 149, 153, 157, 161, 165), AndroidWifiProvider(context).channelRatings(band24 = false).map { it.channel })
    }

    @Test
    fun theFiveGhzPickIsAFreeChannel() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Channels 36 and 40 taken; 44 is free.
        shadowOf(wifi).setScanResults(listOf(network("A", "b1", -60, 5180), network("B", "b2", -60, 5200)))
        // 5180 and 5200 MHz are channels 36 and 40; channel 44 comes next in the 5 GHz list, and
        // no scan result sits on it.
        assertEquals(44, AndroidWifiProvider(context).recommendedChannel(band24 = false))
    }
}
