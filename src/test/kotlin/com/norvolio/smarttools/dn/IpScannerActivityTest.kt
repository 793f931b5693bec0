/*
 * Tests the LAN IP scanner screen and two `LanIpScannerProvider` helpers. A gateway address given
 * through a system property picks the network to scan, and `@After` clears it so later tests see
 * no network. The scan and the pings run on worker threads. `waitForStart` therefore polls the
 * screen's text, split on " | " to match how `allText` joins it, and idles the main looper between
 * tries.
 */
package com.norvolio.smarttools.dn

import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.allText
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.productivity.type
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.IpScannerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IpScannerActivityTest {

    @After
    fun settingAway() {
        System.clearProperty(LanIpScannerProvider.GATEWAY_PROPERTY)
    }

    /** The scan runs on worker threads; waits until some text on screen starts with [prefix]. */
    private fun View.waitForStart(prefix: String): String {
        // It makes at most 400 tries 50 ms apart, about 20 seconds in all.
        repeat(400) {
            // The first matching piece is returned whole, so callers can also check how it ends.
            allText().split(" | ").firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("nothing starting \"$prefix\": ${allText()}")
    }

    @Test
    fun theLoopbackNetworkIsScannedAndItsGatewayPinged() {
        // This machine's own loopback stands for the network: its gateway is 127.0.0.1.
        System.setProperty(LanIpScannerProvider.GATEWAY_PROPERTY, "127.0.0.1")
        val activity = Robolectric.buildActivity(IpScannerActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows("127.0.0.0/24"))
        root.tap(activity.getString(R.string.ips_scan))
        // The scan-again label showing is taken as the sign that the scan has finished.
        root.waitForStart(activity.getString(R.string.ips_scan_again))
        assertTrue(root.shows(activity.getString(R.string.ips_kind_gateway)))
        // The gateway's row reads address, separator, then a time in ms.
        assertTrue(root.waitForStart("127.0.0.1 · ").endsWith(" ms"))

        root.type(activity.getString(R.string.ips_host), "127.0.0.1")
        root.tap(activity.getString(R.string.ips_ping_go))
        // "… ms average, 4 of 4 answered"
        val answered = activity.getString(R.string.ips_ping_avg, 0, 4, 4).substringAfter(" ms average")
        // This waits at most about 5 seconds for that text.
        repeat(100) { if (answered !in root.allText()) { Thread.sleep(50); idle() } }
        assertTrue(root.allText(), answered in root.allText())
    }

    @Test
    fun offANetworkThereIsNothingToScanButPingNeedsAHost() {
        // No gateway property is set here, so there is no network.
        val activity = Robolectric.buildActivity(IpScannerActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.ips_no_network)))
        root.tap(activity.getString(R.string.ips_ping_go))
        assertTrue(root.shows(activity.getString(R.string.ips_host_needed)))
    }

    @Test
    fun dhcpAddressesAndPrivateMacsAreRead() {
        // DHCP's Int holds the lowest byte first.
        assertEquals("192.168.1.1", LanIpScannerProvider.ipv4(0x0101A8C0))
        val provider = LanIpScannerProvider(RuntimeEnvironment.getApplication())
        // First byte DA has the locally administered bit set, and such a MAC must report
        // `PRIVATE_ADDRESS`.
        assertEquals(LanIpScannerProvider.PRIVATE_ADDRESS, provider.vendorFor("DA:A1:19:00:00:01"))
        // This universally administered address gives null, and so does null input.
        assertNull(provider.vendorFor("00:1A:11:00:00:01"))
        assertNull(provider.vendorFor(null))
    }
}
