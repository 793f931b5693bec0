/*
 * Tests the speed test screen against a local `SpeedTestServer`, whose URL reaches the client
 * through a system property, and tests the client's Mbps and jitter maths. `server` stays null
 * unless a test starts one. `@After` stops it and clears the property, so no URL carries into the
 * next test. `waitFor` polls for about ten seconds, idling the main looper between sleeps, because
 * the measuring runs on worker threads.
 */
package com.norvolio.smarttools.dn

import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.allText
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.SpeedTestServer
import com.norvolio.smarttools.tools.SpeedTestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedTestActivityTest {

    private var server: SpeedTestServer? = null

    @After
    fun serverAway() {
        server?.stop()
        System.clearProperty(HttpSpeedTestClient.BASE_URL_PROPERTY)
    }

    /** The test runs on worker threads; waits until the screen shows [text]. */
    private fun View.waitFor(text: String) {
        repeat(200) {
            if (shows(text)) return
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("\"$text\" never showed: ${allText()}")
    }

    @Test
    fun aTestAgainstTheServerGivesPingSpeedsAndAGrade() {
        server = SpeedTestServer.start().also { System.setProperty(HttpSpeedTestClient.BASE_URL_PROPERTY, it.baseUrl) }
        val activity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.spt_start))
        // The server's name showing is taken as the sign that the results are in.
        root.waitFor(SpeedTestServer.NAME)
        assertTrue(root.shows(activity.getString(R.string.spt_download)))
        assertTrue(root.shows(activity.getString(R.string.spt_jitter)))
        assertTrue(root.shows(SpeedTestServer.ISP))
        assertTrue(root.shows(activity.getString(R.string.spt_again)))
    }

    @Test
    fun withoutAServerSetTheScreenSaysSo() {
        // No URL property is set, so the client has no server.
        val activity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.spt_start))
        root.waitFor(activity.getString(R.string.spt_no_server))
    }

    @Test
    fun aServerThatIsGoneFailsTheTest() {
        server = SpeedTestServer.start().also { System.setProperty(HttpSpeedTestClient.BASE_URL_PROPERTY, it.baseUrl) }
        // The server is started and stopped at once, so its URL answers nothing and the run must
        // fail.
        server!!.stop()
        val activity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.spt_start))
        root.waitFor(activity.getString(R.string.spt_failed))
    }

    @Test
    fun speedIsBitsOverTimeAndJitterTheMeanChangeBetweenPings() {
        // 1,000,000 bytes is 8,000,000 bits, and over 1,000,000,000 ns (one second) that gives
        // 8.0. These numbers fit bytes and nanoseconds.
        assertEquals(8.0, HttpSpeedTestClient.mbps(1_000_000, 1_000_000_000), 1e-9)
        // Zero elapsed time gives 0 rather than a division by zero.
        assertEquals(0.0, HttpSpeedTestClient.mbps(1_000_000, 0), 0.0)
        // The pings change by 4 and then by 2, which average to 3.
        assertEquals(3.0, HttpSpeedTestClient.jitter(listOf(10.0, 14.0, 12.0)), 1e-9)
        // A single ping has no change to measure, so the jitter is 0.
        assertEquals(0.0, HttpSpeedTestClient.jitter(listOf(10.0)), 0.0)
    }
}
