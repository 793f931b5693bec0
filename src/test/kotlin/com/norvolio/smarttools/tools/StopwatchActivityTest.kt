/*
 * Runs the stopwatch against Robolectric's main looper. idleFor advances the looper clock and runs
 * every tick that falls due in that span, so elapsed time is exact. The buttons are found by their
 * current text, which changes as the stopwatch moves from start to stop to resume. Each assertion
 * reads the screen at that moment.
 */
package com.norvolio.smarttools.tools

import android.os.Looper
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StopwatchActivityTest {

    @Test
    fun runsLapsStopsAndResets() {
        val activity = Robolectric.buildActivity(StopwatchActivity::class.java).setup().get()
        val root = activity.window.decorView
        val looper = shadowOf(Looper.getMainLooper())
        fun texts() = root.descendants().filterIsInstance<TextView>().map { it.text.toString() }

        root.findText(activity.getString(R.string.sw_start))!!.performClick()
        looper.idleFor(Duration.ofMillis(12_500))
        assertTrue(root.shows("00:12"))

        root.findText(activity.getString(R.string.sw_lap))!!.performClick()
        assertTrue(root.shows(activity.getString(R.string.sw_lap_n, 1)))
        // Exactly one text must read 12 seconds plus any two hundredths digits, which is the
        // single lap row. texts() rereads the views on each call.
        assertEquals(1, texts().count { it.matches(Regex("00:12\\.[0-9]{2}")) })

        looper.idleFor(Duration.ofMillis(3_000))
        // 12.5 s + 3 s = 15.5 s at the stop, shown as 00:15.
        root.findText(activity.getString(R.string.sw_stop))!!.performClick()
        // Stopped time does not run on.
        looper.idleFor(Duration.ofMillis(5_000))
        assertTrue(root.shows("00:15"))
        assertTrue(root.shows(activity.getString(R.string.sw_resume)))

        // Reset must zero both the seconds and the hundredths and put the start label back.
        root.findText(activity.getString(R.string.sw_reset))!!.performClick()
        assertTrue(root.shows("00:00"))
        assertTrue(root.shows(".00"))
        assertTrue(root.shows(activity.getString(R.string.sw_start)))
    }
}
