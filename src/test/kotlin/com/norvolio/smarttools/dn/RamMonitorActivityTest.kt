/*
 * Runs the RAM monitor's boost against shadowed memory info: 8 GiB in total, one free amount
 * before the tap and another after. The `boost` helper changes the memory info after tapping
 * Boost, then advances the main looper 500 ms so the screen's later read sees the new value. The
 * tests check the amount freed, the before and after used rows and the pressure label. Less free
 * memory after the boost must show as nothing freed.
 */
package com.norvolio.smarttools.dn

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.RamMonitorActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RamMonitorActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * Free memory is given in whole GiB and shifted into bytes.
     */
    private fun memory(availGb: Long) = shadowOf(manager).setMemoryInfo(
        ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = availGb shl 30 })

    /** Starts the monitor with [beforeGb] free, taps Boost and lets the half-second wait pass with [afterGb] free. */
    private fun boost(beforeGb: Long, afterGb: Long): RamMonitorActivity {
        memory(beforeGb)
        val activity = Robolectric.buildActivity(RamMonitorActivity::class.java).setup().get()
        activity.window.decorView.findText(activity.getString(R.string.dev_ram_boost))!!.performClick()
        // This is set after the tap and before the clock moves on, so only the delayed read sees
        // it.
        memory(afterGb)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity
    }

    @Test
    fun boostShowsTheMemoryFreedAndTheBeforeAndAfterRows() {
        val activity = boost(beforeGb = 2, afterGb = 3)
        val root = activity.window.decorView
        // 6 of 8 GB used is 75 %: medium pressure before; 5 of 8 after is 62 %, still medium.
        assertTrue(root.shows("1.0 GB"))
        assertTrue(root.shows(activity.getString(R.string.dev_ram_cache_trimmed)))
        assertTrue(root.shows("6.0 GB"))
        assertTrue(root.shows("5.0 GB"))
        assertTrue(root.shows(activity.getString(R.string.dev_ram_pressure_med)))
    }

    @Test
    fun lessFreeMemoryAfterBoostCountsAsNothingFreed() {
        val activity = boost(beforeGb = 3, afterGb = 2)
        val root = activity.window.decorView
        // Free memory falling from 3 to 2 GB would be −1 GB freed. Instead the screen shows 0.0 GB
        // and the already-optimized text.
        assertTrue(root.shows("0.0 GB"))
        assertTrue(root.shows(activity.getString(R.string.dev_ram_already_optimized)))
    }
}
