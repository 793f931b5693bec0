/*
 * Seeds the water, weight and sleep stores, opens the Health Hub, checks the figures it shows for
 * today and checks that tapping a tool's row starts that tool's activity.
 */
package com.norvolio.smarttools.hs

import android.view.View
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.HealthHubActivity
import com.norvolio.smarttools.tools.WeightTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** The Health Hub: today's figures from the health stores and the way into each tool. */
@RunWith(RobolectricTestRunner::class)
class HealthHubTest {

    @Test
    fun showsTodaysFiguresAndOpensATracker() {
        val app = RuntimeEnvironment.getApplication()
        WaterStore.addMl(app, 750)
        HealthLog.weightAdd(app, 70.0)
        // Bed at 23:30 (1410 minutes) and up at 7:00 (420 minutes) span midnight: 450 minutes,
        // shown as 7h 30m.
        HealthLog.sleepAdd(app, LocalDate.now().toEpochDay(), 23 * 60 + 30, 7 * 60)

        val activity = Robolectric.buildActivity(HealthHubActivity::class.java).setup().get()
        val root = activity.window.decorView
        // 750 ml logged against the 2,500 ml goal.
        assertNotNull(root.findText("750 / 2,500 ml"))
        assertNotNull(root.findText("70 kg"))
        assertNotNull(root.findText("7h 30m"))

        (root.findText("Weight Tracker")!!.parent as View).performClick()
        // The started intent is recorded on the activity's shadow rather than launching anything.
        assertEquals(WeightTrackerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
